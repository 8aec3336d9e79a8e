/*
 * Base activity that decides whether leaving a screen should pause the shared camera. Each method
 * that moves to another screen of the app sets transitioningActivity first. onPause pauses the
 * camera only when that flag is unset, then clears it, so moving between internal screens keeps
 * the camera running while other departures pause it. onResume resumes the camera unless
 * skipCameraResumeOnce() was called, which suppresses exactly one resume.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;

public abstract class CameraActivity extends BaseActivity
{
  private static final String TAG = CameraActivity.class.getName();

  // State
  protected boolean transitioningActivity = false;
  protected boolean skipCameraResumeOnce = false;

  public void finishInternalActivity()
  {
    transitioningActivity = true;
    finish();
  }

  @Override
  public void onBackPressed()
  {
    // In the messenger flavor, going back from its main activity counts as leaving, so the camera
    // is paused there.
    if (LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger
        && this instanceof MesMainActivity)
    {
      transitioningActivity = false;
    }
    else
      transitioningActivity = true;
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    Log.d(TAG, "onPause called for " + this.getLocalClassName());

    if (!transitioningActivity)
      LOrealParisAndroidApplication.getInstance().getCameraManager().pause();

    // Cleared so that a later pause, without a new internal transition, pauses the camera again.
    transitioningActivity = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Log.d(TAG, "onResume called for " + this.getLocalClassName());

    if (!skipCameraResumeOnce)
    {
      try
      {
        LOrealParisAndroidApplication.getInstance().getCameraManager().resume();
      }
      catch (Exception e)
      {
        // A failed resume is only printed, so the activity still comes up.
        e.printStackTrace();
      }
    }
    skipCameraResumeOnce = false;
  }

  protected void skipCameraResumeOnce()
  {
    skipCameraResumeOnce = true;
  }

  @Override
  public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode, Bundle options)
  {
    transitioningActivity = true;
    super.startActivityFromFragment(fragment, intent, requestCode, options);
  }

  public void startInternalActivity(Intent intent)
  {
    transitioningActivity = true;
    super.startActivity(intent);
  }

  public void startInternalActivityForResult(Intent intent, int requestCode)
  {
    transitioningActivity = true;
    super.startActivityForResult(intent, requestCode);
  }
}
