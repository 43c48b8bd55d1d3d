/*
 * Covers the alert-dialog message and the storage-permission flow. Dialog parameters go in as
 * key-value pairs; the chosen button, the dialog id and the user data come back in
 * Msg_Alert_Dialog_Result. Every permission outcome ends with message -100 reaching the game. A
 * permanent denial is stored as isNeverAskForPermissionSet in shared preferences, and that flag
 * changes how later requests and the -108 dialog behave.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ixmedex.doodlejump2.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogAndPermissionTest extends GameHarness {

    /**
     * Sends the dialog parameters, idles, and returns the latest dialog Robolectric recorded.
     */
    private AlertDialog showDialog(Object... keysAndValues) {
        fromGame(Messages.Msg_Show_Alert_Dialog, keysAndValues);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Takes the most recent result, because several tests close more than one dialog.
     */
    private NativeMessageData lastResult() {
        List<NativeMessageData> results = toGame(Messages.Msg_Alert_Dialog_Result);
        return results.get(results.size() - 1);
    }

    @Test
    public void alertDialogAnswersWithTheChosenButton() {
        start();
        // Id 7 and the long user data 42 must come back unchanged with the chosen button.
        AlertDialog dialog = showDialog("alert_dialog_id", 7, "user_data", 42L, "title", "Quit?",
                "message", "Leave the game?", "positive_button_text", "Yes", "negative_button_text", "No",
                "neutral_button_text", "Later");

        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        NativeMessageData result = lastResult();
        assertTrue(result.getBooleanParam("negative_button_selected"));
        assertFalse(result.getBooleanParam("positive_button_selected"));
        assertEquals(7, result.getIntParam("alert_dialog_id"));
        assertEquals(42L, result.getLongParam("user_data"));
    }

    @Test
    public void cancellingAnswersAsTheLastButtonSetAndTheDefaultOkOnlyOnCancel() {
        start();
        // With both buttons set, cancelling answers as negative; with only positive set, it
        // answers as positive.
        showDialog("alert_dialog_id", 1, "positive_button_text", "Yes", "negative_button_text", "No").cancel();
        idle();
        assertTrue(lastResult().getBooleanParam("negative_button_selected"));

        showDialog("alert_dialog_id", 2, "positive_button_text", "Yes").cancel();
        idle();
        assertTrue(lastResult().getBooleanParam("positive_button_selected"));

        // With no button text, a neutral "Ok" is shown. Clicking it sends no new result, since the
        // last id is still 2. Cancelling that default dialog answers as neutral with id 4.
        AlertDialog okDialog = showDialog("alert_dialog_id", 3);
        assertEquals("Ok", okDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        okDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(2, lastResult().getIntParam("alert_dialog_id"));

        showDialog("alert_dialog_id", 4).cancel();
        idle();
        assertEquals(4, lastResult().getIntParam("alert_dialog_id"));
        assertTrue(lastResult().getBooleanParam("neutral_button_selected"));
    }

    @Test
    public void storagePermissionIsSuggestedRequestedAndRemembered() {
        start();
        ShadowActivity shadow = shadowOf(activity);

        // Message -101 asks for storage permission. With no stored permanent denial, the in-game
        // suggestion shows first, and its positive button makes the system request with code 1034.
        fromGame(-101);
        idle();
        AlertDialog suggestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.popup_permission_suggestion), shadowOf(suggestion).getMessage().toString());
        suggestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1034, shadow.getLastRequestedPermission().requestCode);

        // The user denies and the system will not ask again.
        seen.clear();
        // The rationale flag is left unset here, so this denial is taken as permanent and stored.
        activity.onRequestPermissionsResult(1034, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(seen.contains(-100));
        assertTrue(activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("isNeverAskForPermissionSet", false));

        // From now on the system request comes without the in-game suggestion.
        ShadowAlertDialog.reset();
        // The stored flag now skips the suggestion dialog, and the system request with code 1034
        // is made directly.
        fromGame(-101);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1034, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void deniedWithRationaleIsNotRemembered() {
        start();
        // With a rationale the user can still be asked, so -100 is sent but nothing is stored.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        activity.onRequestPermissionsResult(1034, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();

        assertTrue(seen.contains(-100));
        assertFalse(activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("isNeverAskForPermissionSet", false));
    }

    @Test
    public void grantedPermissionAnswersAtOnce() {
        // Granted before start, -101 answers -100 without any system request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        fromGame(-101);
        idle();

        assertTrue(seen.contains(-100));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedForGoodOpensTheSettingsScreenAndItsReturnAnswers() {
        start();
        // commit writes synchronously, so the flag is in place before the dialog is clicked.
        activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("isNeverAskForPermissionSet", true).commit();

        // With the never-ask flag set, the positive button of dialog -108 opens this app's details
        // screen for a result. Returning from it sends -100.
        showDialog("alert_dialog_id", -108, "positive_button_text", "Settings")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ixmedex.doodlejump2", settings.getDataString());
        seen.clear();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertTrue(seen.contains(-100));
    }

    @Test
    public void declinedSuggestionAnswersAtOnce() {
        start();

        // Declining dialog -108 answers -100 at once, with no system request.
        showDialog("alert_dialog_id", -108, "positive_button_text", "Allow", "negative_button_text", "No")
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(seen.contains(-100));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutAnActivityPermissionAndDialogRequestsStillEnd() {
        start();
        controller.pause().stop().destroy();
        seen.clear();

        // With the activity destroyed, the permission request still ends with -100 and the dialog
        // request shows nothing.
        fromGame(-101);
        fromGame(Messages.Msg_Show_Alert_Dialog, "message", "Nobody sees this");
        idle();

        assertTrue(seen.contains(-100));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
