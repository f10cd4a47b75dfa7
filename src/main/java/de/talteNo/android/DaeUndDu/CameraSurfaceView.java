/*
 * Wraps android.hardware.Camera in a SurfaceView. The owner calls start to open the camera; the
 * surface callbacks then attach the preview, set its orientation and start it; stop or
 * surfaceDestroyed stops and releases it. An OrientationEventListener keeps the latest sensor
 * angle in degree, and that angle picks 0 or 180 degrees for landscape, both in the preview and in
 * captured pictures. takePicture decodes the JPEG bytes, rotates them to match the screen and
 * hands the bitmap, or null, to a PictureCallback.
 */
package de.talteNo.android.DaeUndDu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Method;

public class CameraSurfaceView extends SurfaceView 
  implements SurfaceHolder.Callback {
	
	private SurfaceHolder cameraPreviewHolder = null;
  private Camera camera = null;
  /**
   * True only between startPreview in surfaceChanged and a release; stop relies on it to skip
   * stopPreview on a camera that was never previewing.
   */
  private boolean inPreview = false;
  private int degree;
  private OrientationEventListener mOrientationEventListener;
	
	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		cameraPreviewHolder = getHolder();
		cameraPreviewHolder.addCallback(this);
		// Push buffers are the surface type that older platforms require for a camera preview.
		cameraPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// degree receives 0–359, or -1 (ORIENTATION_UNKNOWN) when the device lies flat.
		mOrientationEventListener = new OrientationEventListener(getContext(),
				SensorManager.SENSOR_DELAY_NORMAL) {  
      @Override
    	public void onOrientationChanged(int orientation) {
    	  degree = orientation;
    	}
		};
    // Without an orientation sensor, degree stays 0, which is not above 200, so landscape is
    // always treated as 180 degrees.
    if (mOrientationEventListener.canDetectOrientation()) {
    	mOrientationEventListener.enable();
    }
	}
	
	public void start() throws RuntimeException {
	  // Camera.open throws a RuntimeException when the camera is in use, and returns null on a
	  // device without a back-facing camera; takePicture treats null as a failed capture.
	  camera = Camera.open();
	}
	
	public void stop() {
		if (inPreview) {
			camera.stopPreview();
		}
		SystemClock.sleep(250);
		// Any exception from release is swallowed, including the one raised when surfaceDestroyed
		// has already released the camera and set it to null.
		try {
		  camera.release();
		  camera = null;
		  inPreview = false;
		} catch (Exception e) { };
	}
	
	public interface PictureCallback {
	  void onPictureTaken(Bitmap bitmap);
	}
	
	public void takePicture(final PictureCallback callback) {
	  // No camera could be opened: delivered as a failed capture.
	  if (camera == null) {
	    callback.onPictureTaken(null);
	    return;
	  }
	  // Shutter and raw callbacks are null, so only the JPEG callback runs.
	  camera.takePicture(null, null, new Camera.PictureCallback() {

		@Override
      public void onPictureTaken(byte[] data, Camera camera) {
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      options.inInputShareable = true;
	      options.inPurgeable = true;
        System.gc();
	      Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
	      System.gc();
	          
        // Rotate the captured image to match the device orientation.
        Matrix matrix = new Matrix();
        // Portrait rotates 90 degrees; landscape rotates 0 when degree is above 200 (e.g. 270) and
        // 180 otherwise (e.g. 90, or -1 when the device lies flat).
        int orientation = getResources().getConfiguration().orientation;
        // On FROYO and later, any configuration that is not portrait goes through the degree test;
        // before FROYO only an explicit landscape does, and any other value keeps the identity
        // matrix.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
        	  if (orientation == Configuration.ORIENTATION_PORTRAIT) {
              	matrix.postRotate(90);
              } else if (degree > 200) {
            	  matrix.postRotate(0);
              } else {
            	  matrix.postRotate(180);
              }
            } else {
              if (getResources().getConfiguration().orientation ==
                  Configuration.ORIENTATION_PORTRAIT) {
            	  matrix.postRotate(90);
              } if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
            	  if (degree > 200) {
            		  matrix.postRotate(0);
                  } else {
                	  matrix.postRotate(180);
                  }
              }
            }
        // The finally block always calls back; when createBitmap throws, cameraBitmap is still
        // null, and the return in the catch does not skip the finally.
        Bitmap cameraBitmap = null;
			  try {
			    cameraBitmap = Bitmap.createBitmap(
			        image,
			        0,
			        0,
			        image.getWidth(),
              image.getHeight(), 
              matrix,
              true
            );
			    System.gc();
			    } catch (Exception e) {
			      return;
			    } finally {
			  	callback.onPictureTaken(cameraBitmap);
			  }
			}
		});
	}
	
	/**
	 * Applies the orientation and starts the preview. On FROYO and later it goes through
	 * setDisplayOrientation by reflection, and before that through the string parameters
	 * "orientation" and "rotation". Nothing happens when start has not opened a camera.
	 */
	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      if (camera != null) {
        Camera.Parameters parameters = camera.getParameters();
        int orientation = getResources().getConfiguration().orientation;
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
          if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDisplayOrientation(camera, 90);
          } else if (degree > 200) {
            setDisplayOrientation(camera, 0);
          } else {
            setDisplayOrientation(camera, 180);
          }
        } else {
          if (getResources().getConfiguration().orientation ==
              Configuration.ORIENTATION_PORTRAIT) {
            parameters.set("orientation", "portrait");
            parameters.set("rotation", 90);
          } if (getResources().getConfiguration().orientation ==
              Configuration.ORIENTATION_LANDSCAPE) {
            parameters.set("orientation", "landscape");
            if (degree > 200) {
              parameters.set("rotation", 0);
            } else {
              parameters.set("rotation", 180);
            }
          }
        }
        camera.setParameters(parameters);
        camera.startPreview();
        inPreview = true;
      }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      try {
        // Any Throwable is swallowed, including the NullPointerException raised when no camera is
        // open.
        camera.setPreviewDisplay(cameraPreviewHolder);
      } catch (Throwable t) {

      }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      // Also releases the camera here; a later stop then finds it null and inPreview false.
      if (camera != null) {
        camera.stopPreview();
        camera.release();
        camera = null;
        inPreview = false;
      }
    }

    // The orientation listener is released with the view.
    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      mOrientationEventListener.disable();
    }
    
    // Called via reflection since setDisplayOrientation is missing on older API levels.
    protected void setDisplayOrientation(Camera camera, int angle) {
      try {
        Method setDisplayOrientationMethod = 
          camera.getClass().getMethod("setDisplayOrientation", int.class);
        if (setDisplayOrientationMethod != null) {
          setDisplayOrientationMethod.invoke(camera, angle);
        }
      } catch (Exception e1) {
       
      }
    }
	
  /**
   * Null before start, or after stop or surfaceDestroyed.
   */
  public Camera getCamera() {
  	return this.camera;
  }

}
