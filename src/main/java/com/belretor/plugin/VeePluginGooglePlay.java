/*
 * Bridges a cocos2d-x plugin host to Google Play Games. The constructor stores the activity in
 * static state and builds one shared GameHelper. Static entry points then sign in, submit
 * leaderboard scores, unlock achievements and open the leaderboard or achievement screens. All
 * state lives in static fields, so the most recently constructed instance's activity is the one
 * used. The instance registers itself as an activity listener so that start, stop and activity
 * results reach the helper.
 */
package com.belretor.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.gms.games.Games;

import org.cocos2dx.plugin.PluginActivityListener;
import org.cocos2dx.plugin.PluginWrapper;

public class VeePluginGooglePlay implements PluginActivityListener {


    private static Activity mActivity = null;
    private static VeePluginGooglePlay googlePlay = null;

    /**
     * Created inside the runnable handed to the main thread in the constructor, so it can still be
     * null just after construction; the null checks in the status and score methods cover that
     * window.
     */
    public static GameHelper mHelper = null;

    // Request codes for the achievement and leaderboard screens; their results
    // are passed on to the helper in onActivityResult.
    static final int RC_RESOLVE = 5000;
    static final int RC_UNUSED = 5001;

    public VeePluginGooglePlay(Context context) {
        // Throws ClassCastException if the context is not an Activity; the activity is needed for
        // the UI-thread posts and for starting the Play Games screens.
        mActivity = (Activity) context;

        // Create the helper for the games client only.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Reuses an existing helper, so a second construction keeps the helper built with
                // the earlier activity while mActivity switches to the new one.
                if (mHelper == null) {
                    mHelper = new GameHelper(mActivity, 1);
                }

                // Initialize the helper; sign-in results are ignored.
                mHelper.setup(new GameHelper.GameHelperListener() {
                    @Override
                    public void onSignInFailed() {
                    }

                    @Override
                    public void onSignInSucceeded() {
                    }
                });
            }
        });

        // Registering makes the host call onStart, onStop and onActivityResult below, which
        // forward to the helper.
        PluginWrapper.AddActivityListener(this);
    }

    public static void gameServicesSignIn() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.beginUserInitiatedSignIn();
                }
            });
        }
    }

    public static boolean isGameServiceSignedIn() {
        if (mActivity == null || mHelper == null) {
            return false;
        } else {
            return mHelper.isSignedIn();
        }
    }

    /**
     * The double is cast to long, which drops any fraction: 1234.9 is submitted as 1234. This
     * submits on the calling thread and silently drops the score when no player is signed in.
     */
    public static void sendBig2GameCenter(double score, String leaderboardID) {
        if (mActivity != null && mHelper != null && mHelper.isSignedIn()) {
            Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderboardID, (long) score);
        }
    }

    public static void send2GameCenter(int score, String leaderboardID) {

        if (mActivity != null && mHelper != null && mHelper.isSignedIn()) {
            Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderboardID, score);
        }
    }

    /**
     * The sign-in check runs on the UI thread inside the runnable; when no player is signed in,
     * the unlock is dropped without starting sign-in.
     */
    public static void unlockAchievement(final String id) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHelper.isSignedIn()) {
                        Games.Achievements.unlock(mHelper.getApiClient(), id);
                    }
                }
            });

        }
    }

    /**
     * When signed out this starts interactive sign-in instead of showing the board, so the caller
     * has to call again after sign-in to see it.
     */
    public static void showLeaderboards(final String leaderboardID) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHelper.isSignedIn()) {
                        mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
                                mHelper.getApiClient(), leaderboardID), RC_UNUSED);
                    } else {
                        mHelper.beginUserInitiatedSignIn();
                    }
                }
            });
        }
    }

    public static void showAchievements() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mHelper.isSignedIn()) {
                        mHelper.beginUserInitiatedSignIn();
                    } else {
                        mActivity.startActivityForResult(
                                Games.Achievements.getAchievementsIntent(mHelper.getApiClient()),
                                RC_UNUSED);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
        if (mActivity != null) {
            mHelper.onStart(mActivity);
        }
    }

    @Override
    public void onStop() {
        if (mActivity != null) {
            mHelper.onStop();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Forwards every request code, including RC_UNUSED from the screens, to the helper, and
     * reports the result as handled whenever an activity is set.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivity == null) {
            return false;
        } else {
            mHelper.onActivityResult(requestCode, resultCode, data);
            return true;
        }
    }

}
