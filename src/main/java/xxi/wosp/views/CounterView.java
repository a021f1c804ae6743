/*
 * Shows a number of up to eight decimal digits as a row of eight OneTile views and rolls them to a
 * new value. setValue splits the number into digits, leaves tiles holding leading zeros alone,
 * works out how many extra full turns each tile makes, starts the rightmost tile at once and posts
 * each tile to its left on a Handler 100 ms after its right neighbour. The old* fields hold the
 * digit each tile was last rolled to and feed the next setValue. setWithNoAnimation writes all
 * eight digits straight onto the tiles.
 */
package xxi.wosp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import xxi.wosp.R;

public class CounterView extends LinearLayout {

    private Context context;
    /**
     * Created in prepare with no Looper argument, so posted rolls run on the constructing thread's
     * Looper.
     */
    private Handler handler;

    /**
     * Tiles left to right: one shows the ten-millions digit, eight the ones digit.
     */
    private OneTile one, two, three, four, five, six, seven, eight;
    private int valueOne, valueTwo, valueThree, valueFour, valueFive, valueSix, valueSeven, valueEight;
    /**
     * Digit each tile was last rolled to by setValue; these start at 0 and are written only when a
     * tile's roll starts.
     */
    private int oldValueOne, oldValueTwo, oldValueThree, oldValueFour, oldValueFive, oldValueSix, oldValueSeven, oldValueEight;
    private int difOne, difTwo, difThree, difFour, difFive, difSix, difSeven, difEight;
    /**
     * Extra full turns, 0 to 9, for tiles one to seven; tile eight always rolls with none.
     */
    private int multiOne, multiTwo, multiThree, multiFour, multiFive, multiSix, multiSeven;

    /**
     * False for a tile holding a leading zero; tile eight has no flag because it always rolls.
     */
    private boolean enableOne = true, enableTwo = true, enableThree = true, enableFour = true, enableFive = true, enableSix = true, enableSeven = true;

    public CounterView(Context context) {
        super(context);
        this.context = context;
        prepare();
    }

    public CounterView(Context context, int displayWidth) {
        super(context);
        this.context = context;
        prepare();
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepare();
    }

    public CounterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepare();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Inflates the tile row into this layout and looks up the eight tiles; every constructor calls
     * it, so the tile fields are set before any other method runs.
     */
    private void prepare() {
        LayoutInflater.from(context).inflate(R.layout.counter_view, this, true); // true - to ensure root

        one = (OneTile)findViewById(R.id.tileOne);
        two = (OneTile)findViewById(R.id.tileTwo);
        three = (OneTile)findViewById(R.id.tileThree);
        four = (OneTile)findViewById(R.id.tileFour);
        five = (OneTile)findViewById(R.id.tileFive);
        six = (OneTile)findViewById(R.id.tileSix);
        seven = (OneTile)findViewById(R.id.tileSeven);
        eight = (OneTile)findViewById(R.id.tileEight);

        handler = new Handler();
    }

    /**
     * Each tile counts its own steps from the digit it shows; the steps counted here only choose
     * how many extra full turns each tile adds.
     */
    public void setValue(int value) {
        // Only the low eight decimal digits are kept: 123456789 gives the digits 2, 3, 4, 5, 6, 7,
        // 8, 9.
        valueOne = value/10000000%10;
        valueTwo = value/1000000%10;
        valueThree = value/100000%10;
        valueFour = value/10000%10;
        valueFive = value/1000%10;
        valueSix = value/100%10;
        valueSeven = value/10%10;
        valueEight = value%10;
        // Reset on each call so a tile skipped for an earlier, shorter value rolls again.
        enableOne = enableTwo = enableThree = enableFour = enableFive = enableSix = enableSeven = true;

        // Clears flags from the left up to the first nonzero digit: for 305 tiles one to five are
        // skipped and six to eight roll; for 0 only tile eight rolls.
        if (valueOne == 0) {
            enableOne = false;
            if (valueTwo == 0)  {
                enableTwo = false;
                if (valueThree == 0) {
                    enableThree = false;
                    if (valueFour == 0) {
                        enableFour = false;
                        if (valueFive == 0) {
                            enableFive = false;
                            if (valueSix == 0) {
                                enableSix = false;
                                if (valueSeven == 0) {
                                    enableSeven = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Counts the steps each digit moves forward since the last animated value. When the digit
        // did not rise, it rolls on through 0: from 7 to 3 takes 10 - (7 - 3) = 6 steps, and an
        // unchanged digit gives 10.
        if (valueOne > oldValueOne)
          difOne = valueOne - oldValueOne;
        else
            difOne = 10 - (oldValueOne - valueOne);

        if (valueTwo > oldValueTwo)
            difTwo = valueTwo - oldValueTwo;
        else
            difTwo = 10 - (oldValueTwo - valueTwo);

        if (valueThree > oldValueThree)
            difThree = valueThree - oldValueThree;
        else
            difThree = 10 - (oldValueThree - valueThree);

        if (valueFour > oldValueFour)
            difFour = valueFour - oldValueFour;
        else
            difFour = 10 - (oldValueFour - valueFour);

        if (valueFive > oldValueFive)
            difFive = valueFive - oldValueFive;
        else
            difFive = 10 - (oldValueFive - valueFive);

        if (valueSix > oldValueSix)
            difSix = valueSix - oldValueSix;
        else
            difSix = 10 - (oldValueSix - valueSix);

        if (valueSeven > oldValueSeven)
            difSeven = valueSeven - oldValueSeven;
        else
            difSeven = 10 - (oldValueSeven - valueSeven);

        if (valueEight > oldValueEight)
            difEight = valueEight - oldValueEight;
        else
            difEight = 10 - (oldValueEight - valueEight);

        // Walks right to left: a tile needing no more steps than its right neighbour gets 10 extra
        // steps plus 10 for each full ten in the gap, so it keeps turning past that neighbour.
        // From 0 to 15: eight needs 5, seven 1 becomes 11, six 10 becomes 20, five 10 with a gap
        // of 10 becomes 30, and so on up to one at 70.
        int multi, temp;
        if (difSeven <= difEight) {
            temp = difEight - difSeven;
            multi = (temp/10)%10;
            difSeven += 10+(10*multi);

            // Tens digit of the raised count, so 11 gives one extra turn; %10 keeps it within 0 to
            // 9.
            multiSeven = (difSeven/10)%10;
        }

        if (difSix <= difSeven) {
            temp = difSeven - difSix;
            multi = (temp/10)%10;
            difSix += 10+(10*multi);

            multiSix = (difSix/10)%10;
        }

        if (difFive <= difSix) {
            temp = difSix - difFive;
            multi = (temp/10)%10;
            difFive += 10+(10*multi);

            multiFive = (difFive/10)%10;
        }

        if (difFour <= difFive) {
            temp = difFive - difFour;
            multi = (temp/10)%10;
            difFour += 10+(10*multi);

            multiFour = (difFour/10)%10;
        }

        if (difThree <= difFour) {
            temp = difFour - difThree;
            multi = (temp/10)%10;
            difThree += 10+(10*multi);

            multiThree = (difThree/10)%10;
        }

        if (difTwo <= difThree) {
            temp = difThree - difTwo;
            multi = (temp/10)%10;
            difTwo += 10+(10*multi);

            multiTwo = (difTwo/10)%10;
        }

        if (difOne <= difTwo) {
            temp = difTwo - difOne;
            multi = (temp/10)%10;
            difOne += 10+(10*multi);

            multiOne = (difOne/10)%10;
        }

        // Each posted roll reads the value and multi fields when it runs, not when posted, so
        // another setValue within the delay changes what an earlier post rolls to.
        if (enableOne) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    one.animateToValue(valueOne, 150, multiOne);
                    // Recorded only once the roll starts; a setValue before then still measures
                    // from the earlier digit.
                    oldValueOne = valueOne;
                }
            }, 700);
        }
        if (enableTwo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    two.animateToValue(valueTwo, 150, multiTwo);
                    oldValueTwo = valueTwo;
                }
            }, 600);
        }
        if (enableThree) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    three.animateToValue(valueThree, 150, multiThree);
                    oldValueThree = valueThree;
                }
            }, 500);
        }

        if (enableFour) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    four.animateToValue(valueFour, 150, multiFour);
                    oldValueFour = valueFour;
                }
            }, 400);
        }

        if (enableFive) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    five.animateToValue(valueFive, 150, multiFive);
                    oldValueFive = valueFive;
                }
            }, 300);
        }

        if (enableSix) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    six.animateToValue(valueSix, 150, multiSix);
                    oldValueSix = valueSix;
                }
            }, 200);
        }

        if (enableSeven) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    seven.animateToValue(valueSeven, 150, multiSeven);
                    oldValueSeven = valueSeven;
                }
            }, 100);
        }

        // The ones tile rolls at once with no extra turns, even when the value is 0.
        eight.animateToValue(valueEight, 150, 0);
        oldValueEight = valueEight;
    }

    public void setTypeface(Typeface font) {
        one.setTypeface(font);
        two.setTypeface(font);
        three.setTypeface(font);
        four.setTypeface(font);
        five.setTypeface(font);
        six.setTypeface(font);
        seven.setTypeface(font);
        eight.setTypeface(font);
    }

    /**
     * Shows value on every tile at once, leading zeros included. The old* fields and enable flags
     * are left as they were, so the next setValue measures its turns from the digits last rolled
     * to by setValue.
     */
    public void setWithNoAnimation(int value) {
        valueOne = value/10000000%10;
        valueTwo = value/1000000%10;
        valueThree = value/100000%10;
        valueFour = value/10000%10;
        valueFive = value/1000%10;
        valueSix = value/100%10;
        valueSeven = value/10%10;
        valueEight = value%10;

        one.updateNoAnimToShow(valueOne);
        two.updateNoAnimToShow(valueTwo);
        three.updateNoAnimToShow(valueThree);
        four.updateNoAnimToShow(valueFour);
        five.updateNoAnimToShow(valueFive);
        six.updateNoAnimToShow(valueSix);
        seven.updateNoAnimToShow(valueSeven);
        eight.updateNoAnimToShow(valueEight);
    }
}
