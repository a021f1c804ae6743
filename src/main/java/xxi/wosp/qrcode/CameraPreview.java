package xxi.wosp.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface showing the camera's preview. Whenever its surface is created or changed, it puts the
 * preview on it and starts the preview with the given frame and auto-focus callbacks; when the
 * surface goes, the preview stops. A null camera (a phone with no camera) leaves it blank.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera mCamera;
	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb)
	{
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;

		getHolder().addCallback(this);
		// Needed below Android 3.0 for the camera to draw on the surface; ignored later.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// The preview must be stopped before its display changes.
		stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		stopPreview();
	}

	private void startPreview(SurfaceHolder holder)
	{
		if (mCamera == null)
			return;
		try
		{
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			// The camera was already released by HomeFragment.onPause.
			e.printStackTrace();
		}
	}

	private void stopPreview()
	{
		if (mCamera == null)
			return;
		try
		{
			mCamera.stopPreview();
		}
		catch (RuntimeException e)
		{
			// Released by HomeFragment.onPause before the surface went.
		}
	}
}
