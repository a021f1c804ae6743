/*
 * Runs view animations with the nineoldandroids property animator: two wing views that slide
 * together and apart, a back button that drops and lifts, a play button that fades, a pin dropped
 * onto a point and a heart that pulses. Each method builds a fresh AnimatorSet, starts it, and
 * reports the end through a listener field set beforehand or a listener passed in the call. All of
 * them share the isAnimating flag, which start callbacks set and end callbacks clear. Only
 * animate, animateOnEnd and animateOpen check it, and they do nothing while it is true, so any
 * running animation from this instance blocks them, including a button or heart animation.
 */
package xxi.wosp.tools;

import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimationHelper {
    
    /**
     * One flag for every animation here, set in each start callback and cleared in each end
     * callback, so the first animation to end clears it even while another is still running.
     */
    private boolean isAnimating = false;
    
    /**
     * Called with an empty string when animateOnEnd's closing slide ends, so it must be set before
     * that animation finishes.
     */
    private OnAnimationFinishOnly mOnAnimationFinishOnly;
    /**
     * Called by animate once the wings have slid apart again, after the bottom wing is hidden and
     * before the top one is.
     */
    private OnAnimationFinish mOnAnimationFinish;
    /**
     * Called by animate when the wings have met, before the 1000 ms pause that precedes the
     * reopening.
     */
    private OnAnimationHalf mOnAnimationHalf;
    /**
     * Called by animateOpen after both wings have been set GONE.
     */
    private OnAnimationOpen mOnAnimationOpen;
    private OnPinDroped mOnPinDroped;
    
    /**
     * Every String callback type in this class is invoked with an empty string, so only the moment
     * of the call carries information.
     */
    public interface OnAnimationFinishOnly {
        void onFinish(String result);
    } 
    
    public interface OnAnimationFinish {
        void onFinish(String result);
    } 
    
    public interface OnAnimationHalf {
        void onFinish(String result);
    } 
    
    public interface OnAnimationOpen {
        void onFinish(String result);
    } 
    
    /**
     * Receives the pin view itself once its drop has ended and it has been made invisible.
     */
    public interface OnPinDroped {
        void onFinish(View dropedPin);
    } 
    
    /**
     * Kept in no field: animateHeartBeat and animateHeartBeat2 take it as a parameter on each
     * call.
     */
    public interface OnHeartBeat {
        void onFinish(String result);
    } 
    
    public void setOnAnimationFinishOnlyListener (OnAnimationFinishOnly listener) {
        mOnAnimationFinishOnly = listener;
    }
    
    public void setOnAnimationFinishListener (OnAnimationFinish listener) {
        mOnAnimationFinish = listener;
    }
    
    public void setOnAnimationHalfListener (OnAnimationHalf listener) {
        mOnAnimationHalf = listener;
    }
    
    public void setOnAnimationOpenListener (OnAnimationOpen listener) {
        mOnAnimationOpen = listener;
    }
    
    public AnimationHelper() { 
        
    }
    
    /**
     * Closes and then reopens two wing views in one call. Both start offset by height, the top one
     * upward and the bottom one downward, and slide to their layout positions over 300 ms while
     * decelerating. When they meet, mOnAnimationHalf fires; after a 1000 ms delay they slide back
     * out over 300 ms while accelerating, are set GONE, and mOnAnimationFinish fires. Both
     * listeners must be set first. With height 200, the top wing moves from translationY -200 to 0
     * and back to -200.
     */
    public void animate(final View ivTopWing, final View ivBottomWing, final int height) {
        final AnimatorSet setClose = new AnimatorSet();
        final AnimatorSet setOpen = new AnimatorSet();
        
        Animator animTop;
        Animator animBottom;
        
        // The whole call is skipped while another animation from this helper is flagged as
        // running.
        if(!isAnimating) {
            animTop = ObjectAnimator.ofFloat(ivTopWing, "translationY", -height, 0.0f);
            animBottom = ObjectAnimator.ofFloat(ivBottomWing, "translationY", height, 0f);
            
            setClose.playTogether(animTop, animBottom);
            setClose.setDuration(300);
            setClose.setInterpolator(new DecelerateInterpolator(1.0f));
            setClose.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                    isAnimating = true;
                    // Made visible here because an earlier run of animate or animateOpen leaves
                    // both wings GONE.
                    ivBottomWing.setVisibility(View.VISIBLE);
                    ivTopWing.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onAnimationRepeat(Animator arg0) {         
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    isAnimating = false; 
                    mOnAnimationHalf.onFinish("");
                    // The reopening set is started from this callback, so its delay counts from
                    // the moment the wings meet. It is fully configured further down before this
                    // callback can run, because the closing set takes 300 ms.
                    setOpen.setStartDelay(1000);
                    setOpen.start();
                }
                @Override
                public void onAnimationCancel(Animator arg0) {
                } 
           }); 
            
            setClose.start(); 
        
            // The reopening mirrors the close, moving from 0 back out to minus height for the top
            // wing and plus height for the bottom wing.
            Animator anim3;
            Animator anim4; 
        
            anim3 = ObjectAnimator.ofFloat(ivTopWing, "translationY", 0f, -height);
            anim4 = ObjectAnimator.ofFloat(ivBottomWing, "translationY", 0f, height);
        
            setOpen.playTogether(anim3, anim4);
            setOpen.setDuration(300); 
            // Accelerates, so the wings leave slowly and speed up, the reverse of the decelerating
            // close.
            setOpen.setInterpolator(new AccelerateInterpolator(1.0f));
            setOpen.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                    isAnimating = true; 
                }
                
                @Override
                public void onAnimationRepeat(Animator arg0) {       
                }
                
                @Override
                public void onAnimationEnd(Animator arg0) {
                    isAnimating = false;  
                    ivBottomWing.setVisibility(View.GONE);
                    mOnAnimationFinish.onFinish("");
                    ivTopWing.setVisibility(View.GONE);
                }
                
                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
        }
    }
    
    /**
     * Runs only the closing half of animate. The wings slide from their offsets to their layout
     * positions in 300 ms and stay there, visible. Then mOnAnimationFinishOnly is called, so it
     * must be set first.
     */
    public void animateOnEnd(final View ivTopWing, final View ivBottomWing, final int height) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        Animator anim2;
        
        if(!isAnimating) {
            anim1 = ObjectAnimator.ofFloat(ivTopWing, "translationY", -height, 0.0f);
            anim2 = ObjectAnimator.ofFloat(ivBottomWing, "translationY", height, 0f);
            
            set.playTogether(anim1, anim2);
            set.setDuration(300);
            set.setInterpolator(new DecelerateInterpolator(1.0f));
            set.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                    isAnimating = true;
                    ivBottomWing.setVisibility(View.VISIBLE);
                    ivTopWing.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onAnimationRepeat(Animator arg0) {         
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    isAnimating = false;
                    mOnAnimationFinishOnly.onFinish("");
                }
                @Override
                public void onAnimationCancel(Animator arg0) {
                } 
           }); 
            set.start(); 
        }
    }
    
    /**
     * Drops the button into place from height pixels above its layout position over 800 ms,
     * bouncing at the end. It does not check isAnimating but does set it, so the wing methods are
     * refused while it runs.
     */
    public void animateBackButtonDown(final View button, final int height) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        
        anim1 = ObjectAnimator.ofFloat(button, "translationY", -height, 0f);
        
        set.playTogether(anim1);
        set.setDuration(800);
        set.setInterpolator(new BounceInterpolator());
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
                button.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {         
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAnimating = false;
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            } 
       }); 
        set.start(); 
    }
    
    /**
     * Lifts the button from its layout position to height pixels above it over 450 ms, then sets
     * it GONE. The anticipate-overshoot curve first moves it slightly down, then carries it past
     * -height before it settles there.
     */
    public void animateBackButtonUp(final View button, final int height) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        
        anim1 = ObjectAnimator.ofFloat(button, "translationY", 0f, -height);
        
        set.playTogether(anim1);
        set.setDuration(450);
        set.setInterpolator(new AnticipateOvershootInterpolator());
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
                button.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {         
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAnimating = false;
                button.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            } 
       }); 
        set.start(); 
    }
    
    /**
     * Fades the button from opaque to transparent over 450 ms at constant speed, then sets it GONE
     * so it takes no space or touches.
     */
    public void animatePlayButtonUp(final View button) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        
        anim1 = ObjectAnimator.ofFloat(button, "alpha", 1f, 0f);
        
        set.playTogether(anim1); 
        set.setDuration(450);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
                button.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {         
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAnimating = false;
                button.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            } 
       }); 
        set.start();  
    }
    
    /**
     * Fades the button back in from transparent to opaque over 500 ms. It is made visible at the
     * start and stays visible afterwards.
     */
    public void animatePlayButtonDown(final View button) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        
        anim1 = ObjectAnimator.ofFloat(button, "alpha", 0f, 1f);
        
        set.playTogether(anim1); 
        set.setDuration(500);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
                button.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {         
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAnimating = false;
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            } 
       });
        set.start();  
    }

    /**
     * 
     * According to the point, we use translation of the pin to create 
     * the effect that it was dropped.
     * 
     * @param pin   Pin view which will be translated
     * @param dropPoint The position where it has to be dropped
     * @param listener  Listener for when the animation stops
     */
    public void animateDropPin(final View pin, Point dropPoint, OnPinDroped listener) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        Animator anim2;
        
        // The fall starts a quarter of dropPoint.y above the origin, using integer division, and
        // ends where the pin's bottom edge meets dropPoint.y. With y 400 and a 50 px pin it runs
        // from -100 to 350. The pin must already be laid out, or getHeight and getWidth return 0.
        anim1 = ObjectAnimator.ofFloat(pin, "translationY", -dropPoint.y/4, dropPoint.y-pin.getHeight());
        // Start and end values are equal, so X never moves: the pin is held centred on
        // dropPoint.x. For example, x 300 with width 40 gives 280 throughout.
        anim2 = ObjectAnimator.ofFloat(pin, "translationX", dropPoint.x-pin.getWidth()/2, dropPoint.x-pin.getWidth()/2);
        
        final OnPinDroped extListener = listener;
        
        set.playTogether(anim1, anim2); 
        set.setDuration(800);
        set.setInterpolator(new BounceInterpolator());
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
                pin.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {         
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAnimating = false; 
                // INVISIBLE keeps the pin's layout space, unlike GONE, and the listener receives
                // the pin view after it is hidden.
                pin.setVisibility(View.INVISIBLE);
                extListener.onFinish(pin);
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            } 
       });

        // The fall begins only after a 300 ms wait.
        set.setStartDelay(300);
        set.start();  
    }
    
    /**
     * Pulses the view to 1.5 times its size on both axes and back over 500 ms, then calls the
     * passed listener, which must not be null. The peak comes at 250 ms because the middle
     * keyframe sits at the halfway fraction and the accelerate-decelerate curve is symmetric.
     */
    public void animateHeartBeat(final View heart, OnHeartBeat listener) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        Animator anim2;
        
        anim1 = ObjectAnimator.ofFloat(heart, "scaleY", 1.0f, 1.5f, 1.0f);
        anim2 = ObjectAnimator.ofFloat(heart, "scaleX", 1.0f, 1.5f, 1.0f);
        
        final OnHeartBeat extListener = listener;
        
        set.playTogether(anim1, anim2); 
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {         
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAnimating = false; 
                extListener.onFinish("");
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            } 
       });

        set.start();  
    }
    
    /**
     * Works like animateHeartBeat, but only scaleY changes. The scaleX keyframes are all 1.0, so
     * the view stretches vertically to 1.5 and back while its width stays the same.
     */
    public void animateHeartBeat2(final View heart, OnHeartBeat listener) {
        final AnimatorSet set = new AnimatorSet(); 
        Animator anim1;
        Animator anim2;
        
        anim1 = ObjectAnimator.ofFloat(heart, "scaleY", 1.0f, 1.5f, 1.0f);
        anim2 = ObjectAnimator.ofFloat(heart, "scaleX", 1.0f, 1.0f, 1.0f);
        
        final OnHeartBeat extListener = listener;
        
        set.playTogether(anim1, anim2); 
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {         
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAnimating = false; 
                extListener.onFinish("");
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            } 
       });

        set.start();  
    }
    
    /**
     * Only opens the wings: they slide from their layout positions to height pixels out in 300 ms,
     * are set GONE, and then mOnAnimationOpen is called, so it must be set first. Unlike the
     * reopening in animate, there is no delay and the curve decelerates.
     */
    public void animateOpen(final ImageView ivTopWing, final ImageView ivBottomWing, final int height) {
        final AnimatorSet set = new AnimatorSet();
        
        Animator animTop;
        Animator animBottom;
        
        if(!isAnimating) {
            animTop = ObjectAnimator.ofFloat(ivTopWing, "translationY",  0.0f, -height);
            animBottom = ObjectAnimator.ofFloat(ivBottomWing, "translationY", 0f, height);
            
            set.playTogether(animTop, animBottom);
            set.setDuration(300);
            set.setInterpolator(new DecelerateInterpolator(1.0f));
            set.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                    isAnimating = true;
                    ivBottomWing.setVisibility(View.VISIBLE);
                    ivTopWing.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onAnimationRepeat(Animator arg0) {         
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    isAnimating = false; 
                    ivBottomWing.setVisibility(View.GONE);
                    ivTopWing.setVisibility(View.GONE);
                    mOnAnimationOpen.onFinish("");
                }
                @Override
                public void onAnimationCancel(Animator arg0) {
                } 
           }); 
            
            set.start(); 
        }
    }
    
    
}
