/*
 * Robolectric tests that run the account screens end to end against the stub phone and LBS server:
 * launch and auto-login, registration, login, forgotten password, account switch, exit, personal
 * details and password change, head picture, the More and Help screens, and the version check.
 * Each test starts with Phone.boot(), puts users on the server through Ui.registerOnServer, drives
 * the screens with the Ui helpers and checks the "properties" preferences, toasts, dialogs and
 * started or stopped services and activities. Setting LbsServer.start().answersCut makes later
 * server answers break off, which is how the connection-error paths are reached.
 */
package com.renverel.whereru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.renverel.pushclient.NotificationService;
import com.renverel.whererulib.ForgetPassword;
import com.renverel.whererulib.HeaderSetting;
import com.renverel.whererulib.Help;
import com.renverel.whererulib.Login;
import com.renverel.whererulib.ModifyPassword;
import com.renverel.whererulib.MoreActivity;
import com.renverel.whererulib.PersonalDetails;
import com.renverel.whererulib.R;
import com.renverel.whererulib.WhereRU;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.lbsservice.LBSCrypto;

import java.io.File;
import java.util.concurrent.ExecutorService;

import lbsstub.LbsServer;
import lbsstub.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Runs after every test, also after a failed one, so each test gets a fresh Phone.boot().
	 */
	@After
	public void shutdown() {
		Phone.shutdown();
	}


	/**
	 * The same preferences file the app writes (mode 0 is private); tests read login results from
	 * it and clear it to force a fresh fetch from the server.
	 */
	private static SharedPreferences prefs() {
		return WhereRUApplication.getApplication().getSharedPreferences("properties", 0);
	}

	/**
	 * Expected texts come from the app's string resources, so the assertions follow whatever the
	 * resources hold.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A later run from the launcher: splash, then the screen the splash opens. */
	private static Activity launchPastSplash() throws Exception {
		// Sets the app's help flag, so the launch takes the path of a later run as the doc comment
		// describes.
		WhereRUApplication.getApplication().setHelpFlag();
		Phone.launch();
		Phone.follow();
		// The splash moves on through a delayed task, so two seconds of the main looper are run
		// before following to the screen it opens.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		return Phone.follow();
	}

	/**
	 * Opens the registration screen from the login screen, fills name, password and the same
	 * confirmation, and taps register; it does not wait, so callers wait for the finish, toast or
	 * dialog themselves.
	 */
	private static Activity register(Activity login, String user, String password) throws Exception {
		Ui.click(login, R.id.login_button_register);
		Activity reg = Ui.next();
		Ui.type(reg, R.id.register_edit_user, user);
		Ui.type(reg, R.id.register_edit_password, password);
		Ui.type(reg, R.id.register_edit_passwordConfirm, password);
		Ui.click(reg, R.id.register_button);
		return reg;
	}

	/** Lets the main screen's background work (list updates, version check) finish. */
	private static void settle(WhereRU wr) throws Exception {
		// The main screen's executor is private, so it is read by reflection.
		java.lang.reflect.Field f = WhereRU.class.getDeclaredField("executorService");
		f.setAccessible(true);
		// Each round waits for an empty task submitted to the executor and then runs the main
		// looper; three rounds also give work queued by earlier results a chance to finish before
		// a test checks that nothing happened.
		for (int i = 0; i < 3; i++) {
			((ExecutorService) f.get(wr)).submit(() -> {
			}).get();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void rememberedAutoLoginGoesFromSplashStraightToWhereRU() throws Exception {
		Phone.boot();
		Ui.registerOnServer("walker", "secret1");
		// A remembered user with auto-login on: the splash should reach Login, which leaves for
		// WhereRU by itself without any typing.
		prefs().edit().putString("userName", "walker").putBoolean("autoLogin", true).putBoolean("rememberPassword", true).commit();
		// The password goes through the application's savePassword rather than a raw preference
		// write, so it is stored the way the app reads it.
		WhereRUApplication.getApplication().savePassword("secret1");
		Activity login = launchPastSplash();
		assertEquals(Login.class, login.getClass());
		Ui.waitUntil(login::isFinishing);
		assertEquals(WhereRU.class, Ui.next().getClass());
	}

	@Test
	public void registerAUserAndLogInAsIt() throws Exception {
		Phone.boot();
		Activity login = launchPastSplash();
		Activity reg = register(login, "alice01", "passw0rd");
		Ui.waitUntil(reg::isFinishing);
		assertEquals(str(R.string.register_succeed), Ui.toastText().trim());
		// Hands the registration screen's result back to the login screen, which fills its two
		// fields from it.
		Ui.returnResult(reg, login);
		assertEquals("alice01", ((EditText) login.findViewById(R.id.login_edit_userName)).getText().toString());
		assertEquals("passw0rd", ((EditText) login.findViewById(R.id.login_edit_password)).getText().toString());
		String saved = prefs().getString("userPassword", "");
		// The stored password is not the plain text but decrypts with the phone's device id as
		// key.
		assertNotEquals("passw0rd", saved);
		assertEquals("passw0rd", LBSCrypto.decrypt(Phone.DEVICE_ID, saved));
		// After registering, a normal login with the same name and password succeeds and keeps the
		// name in the preferences.
		Ui.login("alice01", "passw0rd");
		assertEquals("alice01", prefs().getString("userName", ""));
	}

	@Test
	public void registerRefusesShortPasswordAndTakenName() throws Exception {
		Phone.boot();
		Ui.registerOnServer("taken1", "secret1");
		Activity login = launchPastSplash();
		Ui.click(login, R.id.login_button_register);
		Activity reg = Ui.next();
		Ui.type(reg, R.id.register_edit_user, "newbie");
		// The password field gets focus first, and the check below reads its error rather than a
		// dialog.
		reg.findViewById(R.id.register_edit_password).requestFocus();
		Ui.type(reg, R.id.register_edit_password, "abc");
		Ui.type(reg, R.id.register_edit_passwordConfirm, "abc");
		Ui.click(reg, R.id.register_button);
		// No dialog of any kind means the short password stopped the request before it went out.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(str(R.string.passwordInputTips), ((EditText) reg.findViewById(R.id.register_edit_password)).getError().toString());
		// A second registration screen is opened from the same login screen; the taken name brings
		// an error dialog and leaves that screen open.
		reg = register(login, "taken1", "secret1");
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.userAlreadyExist)));
		assertFalse(reg.isFinishing());
		// From here every server answer breaks off, so the third registration attempt ends in a
		// connection error.
		LbsServer.start().answersCut = true; // the network drops mid-answer
		register(login, "newbie", "secret1");
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.connectError)));
	}

	@Test
	public void logInSavesKeyAndUserStartsPushAndOpensWhereRU() throws Exception {
		Phone.boot();
		Ui.registerOnServer("carol1", "secret1");
		Activity login = launchPastSplash();
		Ui.type(login, R.id.login_edit_userName, "carol1");
		Ui.type(login, R.id.login_edit_password, "secret1");
		Ui.click(login, R.id.login_button_logIn);
		Ui.waitUntil(login::isFinishing);
		assertEquals(WhereRU.class, Ui.next().getClass());
		// A successful login stores the session key, the notification id and the user id, and
		// starts the push service.
		assertFalse(prefs().getString("sessionApiKey", "").isEmpty());
		assertFalse(prefs().getString("notificationid", "").isEmpty());
		assertTrue(prefs().getInt("userId", -1) > 0);
		// A newly registered user's gender reads back as 1; the details test stores the female
		// choice as 0.
		assertEquals(1, prefs().getInt("userGender", -1));
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), push.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordOrCutAnswerShowsErrorAndEmptyNameSendsNothing() throws Exception {
		Phone.boot();
		Ui.registerOnServer("dave01", "secret1");
		Activity login = launchPastSplash();
		Ui.type(login, R.id.login_edit_userName, "dave01");
		Ui.type(login, R.id.login_edit_password, "wrong12");
		Ui.click(login, R.id.login_button_logIn);
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.userNameOrPasswordError)));
		// The error dialog is dismissed so that the empty-name check below can see whether a new
		// dialog opens.
		ShadowDialog.getLatestDialog().dismiss();
		EditText name = login.findViewById(R.id.login_edit_userName);
		name.requestFocus();
		// An empty name sets an input error on the name field, and no request is sent.
		Ui.type(login, R.id.login_edit_userName, "");
		Ui.click(login, R.id.login_button_logIn);
		assertEquals(str(R.string.userInputTips), name.getError().toString());
		// An empty dialog text after the dismissal shows that no progress or error dialog opened,
		// so nothing was sent.
		assertEquals("", Ui.dialogText());
		assertFalse(login.isFinishing());
		// With answers cut, correct credentials still end in a connection error, not a login.
		LbsServer.start().answersCut = true;
		Ui.type(login, R.id.login_edit_userName, "dave01");
		Ui.type(login, R.id.login_edit_password, "secret1");
		Ui.click(login, R.id.login_button_logIn);
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.connectError)));
	}

	@Test
	public void forgottenPasswordSendsMailAndUnknownUserShowsError() throws Exception {
		Phone.boot();
		Ui.registerOnServer("erin01", "secret1");
		Activity login = launchPastSplash();
		Ui.type(login, R.id.login_edit_userName, "erin01");
		Ui.click(login, R.id.login_forget_psw);
		Activity forget = Ui.next();
		assertEquals(ForgetPassword.class, forget.getClass());
		// The name typed on the login screen is carried into the forgotten-password screen.
		assertEquals("erin01", ((EditText) forget.findViewById(R.id.forgetpsw_edit_account)).getText().toString());
		Ui.click(forget, R.id.forgetpsw_sentemail);
		Ui.waitUntil(() -> Ui.toastText().contains(str(R.string.tips_sent_email)));
		Ui.type(forget, R.id.forgetpsw_edit_account, "nobody1");
		Ui.click(forget, R.id.forgetpsw_sentemail);
		// The same screen stays usable: an unknown name brings a dialog, and a cut answer a
		// connection error.
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.userNameNotExist)));
		LbsServer.start().answersCut = true;
		Ui.click(forget, R.id.forgetpsw_sentemail);
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.connectError)));
	}

	@Test
	public void switchAccountStopsPushAndShowsLogin() throws Exception {
		Phone.boot();
		Ui.registerOnServer("frank1", "secret1");
		WhereRU wr = Ui.login("frank1", "secret1");
		Ui.click(wr, R.id.main_button_switch_user);
		assertTrue(Ui.dialogText().contains(str(R.string.exitToLoginContinue)));
		// Confirming the switch stops the push service, finishes the main screen and opens Login
		// with the last name filled in.
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(wr.isFinishing());
		Activity login = Ui.next();
		assertEquals(Login.class, login.getClass());
		assertEquals("frank1", ((EditText) login.findViewById(R.id.login_edit_userName)).getText().toString());
	}

	@Test
	public void backOnWhereRUAsksThenExits() throws Exception {
		Phone.boot();
		Ui.registerOnServer("mia001", "secret1");
		WhereRU wr = Ui.login("mia001", "secret1");
		// Back on the main screen only asks first; the screen finishes once the exit is confirmed.
		wr.onBackPressed();
		assertTrue(Ui.dialogText().contains(str(R.string.exit_tip)));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		assertTrue(wr.isFinishing());
	}

	@Test
	public void modifyPasswordRefusesUnmatchedConfirmation() throws Exception {
		Phone.boot();
		// Opened directly with an empty intent and no login, because the mismatch is caught before
		// any request.
		Activity mp = Ui.open(ModifyPassword.class, new Intent());
		Ui.type(mp, R.id.modifyPassword_edit_password, "secret1");
		Ui.type(mp, R.id.modifyPassword_edit_newPassword, "secret2");
		Ui.type(mp, R.id.modifyPassword_edit_newPasswordConfirm, "secret3");
		Ui.click(mp, R.id.modifyPassword_button_ok);
		assertEquals(str(R.string.comfirm_psw_error), ((EditText) mp.findViewById(R.id.modifyPassword_edit_newPasswordConfirm)).getError().toString());
		assertFalse(mp.isFinishing());
	}

	@Test
	public void changedDetailsAndPasswordGoOutInOnePutAndComeBackAtNextLogin() throws Exception {
		Phone.boot();
		Ui.registerOnServer("grace1", "secret1");
		WhereRU wr = Ui.login("grace1", "secret1");
		Ui.click(wr, R.id.user_personal_setting);
		Activity pd = Ui.next();
		assertEquals(PersonalDetails.class, pd.getClass());
		Ui.type(pd, R.id.PersonalDetail_edit_phonenumber, "13800001111");
		Ui.type(pd, R.id.PersonalDetail_edit_email, "grace@example.org");
		Ui.type(pd, R.id.PersonalDetail_edit_address, "1 Main St");
		// Female is chosen here and reads back as gender 0 after the next login.
		pd.findViewById(R.id.PersonalDetail_gender_female).performClick();
		Ui.click(pd, R.id.PersonalDetail_edit_birthday);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May and the field shows "1990-5-17",
		// with no zero padding.
		date.updateDate(1990, 4, 17);
		Ui.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("1990-5-17", Ui.text(pd.findViewById(R.id.PersonalDetail_edit_birthday)).trim());
		Ui.click(pd, R.id.PersonalDetail_edit_modifypsw);
		Activity mp = Ui.next();
		assertEquals(ModifyPassword.class, mp.getClass());
		Ui.type(mp, R.id.modifyPassword_edit_password, "secret1");
		Ui.type(mp, R.id.modifyPassword_edit_newPassword, "secret2");
		Ui.type(mp, R.id.modifyPassword_edit_newPasswordConfirm, "secret2");
		// The new password is only collected here; the details screen sends details and password
		// together when its OK is tapped.
		Ui.click(mp, R.id.modifyPassword_button_ok);
		// Returns the password screen's result to the details screen, which holds it until its own
		// OK.
		Ui.returnResult(mp, pd);
		Ui.click(pd, R.id.PersonalDetail_button_ok);
		Ui.waitUntil(pd::isFinishing);
		Ui.returnResult(pd, wr);
		// The success toast shows only after the details screen's result reaches the main screen.
		assertEquals(str(R.string.modifyPersonalDetailsSucceeded), Ui.toastText().trim());

		// Clearing the preferences means every value checked below must come from the server at
		// the login with the new password.
		prefs().edit().clear().commit();
		wr = Ui.login("grace1", "secret2");
		assertEquals("13800001111", prefs().getString("userNumber", ""));
		assertEquals("grace@example.org", prefs().getString("userEmail", ""));
		assertEquals("1 Main St", prefs().getString("userAddress", ""));
		assertEquals("1990-5-17", prefs().getString("userBirthday", ""));
		assertEquals(0, prefs().getInt("userGender", -1));
		// With answers cut, the details screen still finishes, and the main screen reports the
		// failure once it gets the result.
		LbsServer.start().answersCut = true;
		Ui.click(wr, R.id.user_personal_setting);
		pd = Ui.next();
		Ui.type(pd, R.id.PersonalDetail_edit_email, "grace@example.net");
		Activity cut = pd;
		Ui.click(cut, R.id.PersonalDetail_button_ok);
		Ui.waitUntil(cut::isFinishing);
		Ui.returnResult(cut, wr);
		Ui.waitUntil(() -> Ui.toastText().contains(str(R.string.modifyPersonalDetailsFailed)));
	}

	@Test
	public void pickedPhotoIsCutSavedUploadedAndShown() throws Exception {
		Phone.boot();
		Ui.registerOnServer("henry1", "secret1");
		WhereRU wr = Ui.login("henry1", "secret1");
		ImageView head = wr.findViewById(R.id.main_img_myselfhead);
		Object before = head.getDrawable();
		Ui.click(head);
		Activity hs = Ui.next();
		assertEquals(HeaderSetting.class, hs.getClass());
		Ui.click(hs, R.id.headerpic_local_photo);
		// Choosing a local photo starts an image pick for a result.
		Intent pick = shadowOf(hs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered with an image URI from the media store; the screen then asks for a
		// crop.
		shadowOf(hs).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		Intent crop = shadowOf(hs).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cut picture is built at the size the crop intent asks for; Bitmap.createBitmap
		// throws if that size is missing, so the test fails then.
		Bitmap cut = Bitmap.createBitmap(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), Bitmap.Config.ARGB_8888);
		cut.eraseColor(0xff3366cc);
		// The crop result carries the bitmap in its "data" extra, as the crop action returns it.
		shadowOf(hs).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cut));
		Ui.waitUntil(hs::isFinishing);
		Ui.returnResult(hs, wr);
		// The picture is saved in the app's files directory under a name that ends with the user
		// name.
		assertTrue(new File(wr.getFilesDir(), "usersticker_henry1.png").exists());
		assertNotEquals(before, head.getDrawable());
		// After clearing the preferences, the next login brings back a sticker address from the
		// server, showing that the picture was uploaded.
		prefs().edit().clear().commit();
		Ui.login("henry1", "secret1");
		assertTrue(prefs().getString("userStickerUrl", "").startsWith("http://"));
	}

	@Test
	public void moreShowsVersionOpensHomepageAndHelp() throws Exception {
		Phone.boot();
		Ui.registerOnServer("ivan01", "secret1");
		WhereRU wr = Ui.login("ivan01", "secret1");
		Ui.click(wr, R.id.main_button_more);
		Activity more = Ui.next();
		assertEquals(MoreActivity.class, more.getClass());
		// The More screen shows the version label, a line break and the app version.
		assertTrue(Ui.text(more).contains(str(R.string.version) + "\n" + str(R.string.app_version)));
		ListView list = more.findViewById(R.id.more_listview);
		shadowOf(list).performItemClick(1);
		Intent web = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://" + str(R.string.office_home_addr), web.getDataString());
		// List item 3 opens Help, which also shows the app version.
		shadowOf(list).performItemClick(3);
		Activity help = Ui.next();
		assertEquals(Help.class, help.getClass());
		assertTrue(Ui.text(help).contains(str(R.string.app_version)));
	}

	@Test
	public void newerVersionPromptsDownloadsAndStartsInstall() throws Exception {
		Phone.boot();
		// The server offers a newer version than the app's, so the login brings up the update
		// prompt.
		LbsServer.start().appVersion = "1.0.1";
		Ui.registerOnServer("jack01", "secret1");
		WhereRU wr = Ui.login("jack01", "secret1");
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.update_msg)));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		// The download runs in the background, so the test waits until an activity start with the
		// APK MIME type appears.
		Ui.waitUntil(() -> {
			Intent i = shadowOf(wr).peekNextStartedActivity();
			return i != null && "application/vnd.android.package-archive".equals(i.getType());
		});
		Intent install = shadowOf(wr).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent points at a downloaded file that is not empty.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void forcedUpdateShowsForcedMessage() throws Exception {
		Phone.boot();
		LbsServer.start().appVersion = "2.0.0";
		// Grade 1 with a newer version brings the forced-update message instead of the normal one.
		LbsServer.start().appGrade = 1;
		Ui.registerOnServer("kate01", "secret1");
		Ui.login("kate01", "secret1");
		Ui.waitUntil(() -> Ui.dialogText().contains(str(R.string.update_force_msg)));
	}

	@Test
	public void sameVersionSaysNothing() throws Exception {
		Phone.boot();
		Ui.registerOnServer("liam01", "secret1");
		WhereRU wr = Ui.login("liam01", "secret1");
		// Lets the version check finish first, so the empty dialog text below means it really
		// showed nothing.
		settle(wr);
		assertEquals("", Ui.dialogText());
	}
}
