/*
 * Drives the sign-in screens under Robolectric and checks what each screen opens next and what
 * ends up in the database. Each test starts activities with the base class helpers, types into
 * fields and clicks. It then reads the next started intent, the latest toast, a field error or a
 * database path. A new profile, made by registration or by a first Google sign-in, leads to
 * NumberActivity, while an existing one leads to MenuActivity. Invite links are made by the menu
 * and reach RegisterActivity as an invitedBy extra. Registration, or a Google sign-in through the
 * link, raises the inviter's Shield and DoubleDown.
 */
package com.fenveto.android.zor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Start, register, mobile number, e-mail and Google sign-in, invite links. */
public class AccountTest extends AppTest {

    @Test
    public void startOpensSignInAndGoesOnToTheMenuWhenSignedIn() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent starts the splash the way the launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(SplashActivity.class, launch);
        // opened asserts that the splash went to LoginActivity and returns that intent, which then
        // starts the login screen.
        Activity login = start(LoginActivity.class, opened(splash, LoginActivity.class));
        // With no user signed in, the login screen stays put.
        assertNull(shadowOf(login).getNextStartedActivity());

        // player leaves Ann signed in with a profile, so a fresh login screen goes straight on to
        // the menu.
        player("Ann", 0);
        opened(start(LoginActivity.class), MenuActivity.class);
    }

    @Test
    public void registerWritesTheProfileAndRefusesAUsedEmail() {
        Activity register = register("new@mail.test", "secret1", "secret1");
        opened(register, NumberActivity.class);
        // A successful registration leaves the new user signed in, so the uid is read from
        // FirebaseAuth.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The database hands whole numbers back as Long. Wins and Losses are compared as the
        // strings the profile holds.
        assertEquals(Map.of("Rating", 0L, "Wins", "0", "Losses", "0", "Energy", 12L, "Shield", 1L, "DoubleDown", 1L),
                value("Users/" + uid));

        // Signing out makes the second attempt run as a visitor again, so only the used e-mail can
        // stop it.
        FirebaseAuth.getInstance().signOut();
        register = register("new@mail.test", "secret1", "secret1");
        assertEquals("Email is already used.", toast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void registerChecksEachField() {
        // With all three fields empty, each field gets its own error from the same click.
        Activity register = register("", "", "");
        assertEquals("Invalid email.", error(register, R.id.editTextRegisterEmail));
        assertEquals("Password be greater than 6 characters long.", error(register, R.id.editTextRegisterPassword));
        assertEquals("This cannot be left blank.", error(register, R.id.editTextRegisterConfirm));
        // A five-character password is refused with the same message as an empty one, while the
        // seven-character secret1 passes.
        assertEquals("Password be greater than 6 characters long.",
                error(register("a@mail.test", "abc12", "abc12"), R.id.editTextRegisterPassword));
        // A mismatch is reported on the password field, not on the confirm field.
        assertEquals("Passwords do not match.",
                error(register("a@mail.test", "secret1", "secret2"), R.id.editTextRegisterPassword));
        // "a@mail" has no dot after the @ and is refused as an e-mail.
        register = register("a@mail", "secret1", "secret1");
        assertEquals("Invalid email.", error(register, R.id.editTextRegisterEmail));
        assertNull(shadowOf(register).getNextStartedActivity());
        // None of the failed attempts left anyone signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void mobileNumberNeedsTenDigits() {
        String uid = player("Ann", 0);
        // Clearing the stored number gives the number screen a profile that still lacks one.
        db().child("Users").child(uid).child("MobileNumber").setValue(null);
        Activity number = start(NumberActivity.class);
        // Nine digits are refused with a toast, and nothing is written.
        type(number, R.id.editTextNumber, "917123456");
        click(number, R.id.buttonNumberNext);
        assertEquals("Invalid Mobile Number.", toast());
        assertNull(value("Users/" + uid + "/MobileNumber"));

        type(number, R.id.editTextNumber, "9171234567");
        click(number, R.id.buttonNumberNext);
        // Ten digits are stored with a +63 prefix: "9171234567" becomes "+639171234567".
        assertEquals("+639171234567", value("Users/" + uid + "/MobileNumber"));
        opened(number, MenuActivity.class);
    }

    @Test
    public void signInNeedsTheRightPassword() {
        player("Ann", 0);
        FirebaseAuth.getInstance().signOut();
        Activity login = start(LoginActivity.class);
        type(login, R.id.editTextLoginEmail, email("Ann"));
        // Even with the password missing, a dialog is shown for the attempt and must be dismissed
        // once it fails.
        click(login, R.id.buttonLoginSignin); // no password
        assertEquals("Invalid email/password.", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(login, R.id.editTextLoginPassword, "wrong1");
        click(login, R.id.buttonLoginSignin);
        assertEquals("Invalid email/password.", toast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // secret1 is the password player registers every test account with.
        type(login, R.id.editTextLoginPassword, "secret1");
        click(login, R.id.buttonLoginSignin);
        opened(login, MenuActivity.class);
    }

    @Test
    public void googleSignInMakesANewProfileOnceAndClosesOnFailure() throws Exception {
        // The first sign-in with the id token "google-ann" makes a new profile, so the number
        // screen follows.
        LoginActivity login = google(new Intent(), account("google-ann"));
        opened(login, NumberActivity.class);
        // Exactly one screen is opened per sign-in.
        assertNull(shadowOf(login).getNextStartedActivity());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A Google profile starts with the same 12 energy as a registered one.
        assertEquals(12L, value("Users/" + uid + "/Energy"));

        FirebaseAuth.getInstance().signOut();
        login = google(new Intent(), account("google-ann"));
        // The same token again opens the menu and keeps the same uid, so no second profile is
        // made.
        opened(login, MenuActivity.class);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        FirebaseAuth.getInstance().signOut();
        // A result that carries a failure status instead of an account opens nothing and closes
        // the dialog.
        login = google(new Intent(), new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An account that the sign-in service refuses: here, one with no id token.
        login = google(new Intent(), new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
                "{\"obfuscatedIdentifier\":\"x\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[]}")));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inviteLinkIsMadeOnceCopiedAndRewardsTheInviter() throws Exception {
        // player signs Ann in, so the menu works on her profile.
        String inviter = player("Ann", 0);
        Activity menu = start(MenuActivity.class);
        // The menu writes the link into the profile and shows that same text.
        String link = (String) value("Users/" + inviter + "/InviteLink");
        assertEquals(link, text(menu, R.id.editTextMenuInviteLink));
        click(menu, R.id.textViewMenuInviteCopy);
        ClipboardManager clipboard = (ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the link on the clipboard as the first clip item.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A second menu start shows the stored link, so the link is made once and not replaced.
        assertEquals(link, text(start(MenuActivity.class), R.id.editTextMenuInviteLink));

        FirebaseAuth.getInstance().signOut();
        // Opening the login screen with the link as a VIEW intent, then tapping sign up, hands
        // Ann's uid to registration as invitedBy.
        Activity login = start(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        click(login, R.id.textViewLoginSignup);
        Intent register = opened(login, RegisterActivity.class);
        assertEquals(inviter, register.getStringExtra("invitedBy"));
        Activity newcomer = start(RegisterActivity.class, register);
        type(newcomer, R.id.editTextRegisterEmail, "bob@mail.test");
        type(newcomer, R.id.editTextRegisterPassword, "secret1");
        type(newcomer, R.id.editTextRegisterConfirm, "secret1");
        click(newcomer, R.id.buttonRegisterCreate);
        opened(newcomer, NumberActivity.class);
        // Registering through the invite raises the inviter's Shield and DoubleDown from 1 to 2.
        assertEquals(2L, value("Users/" + inviter + "/Shield"));
        assertEquals(2L, value("Users/" + inviter + "/DoubleDown"));

        FirebaseAuth.getInstance().signOut();
        // A new Google account that signs in through the same link raises both again, to 3.
        LoginActivity google = google(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), account("google-cid"));
        opened(google, NumberActivity.class);
        assertEquals(3L, value("Users/" + inviter + "/Shield"));
        assertEquals(3L, value("Users/" + inviter + "/DoubleDown"));

        // A link whose inviter is gone: the newcomer goes on, and no profile is made for the inviter.
        FirebaseAuth.getInstance().signOut();
        // The same register intent with invitedBy set to a uid that has no profile.
        newcomer = start(RegisterActivity.class, new Intent(register).putExtra("invitedBy", "gone"));
        type(newcomer, R.id.editTextRegisterEmail, "dee@mail.test");
        type(newcomer, R.id.editTextRegisterPassword, "secret1");
        type(newcomer, R.id.editTextRegisterConfirm, "secret1");
        click(newcomer, R.id.buttonRegisterCreate);
        opened(newcomer, NumberActivity.class);
        // Nothing is written at Users/gone, so the reward only touches a profile that exists.
        assertNull(value("Users/gone"));
    }

    /**
     * Each call starts a fresh RegisterActivity, so field errors from earlier calls never carry
     * over.
     */
    private static Activity register(String email, String password, String confirm) {
        Activity register = start(RegisterActivity.class);
        type(register, R.id.editTextRegisterEmail, email);
        type(register, R.id.editTextRegisterPassword, password);
        type(register, R.id.editTextRegisterConfirm, confirm);
        click(register, R.id.buttonRegisterCreate);
        return register;
    }

    /**
     * Returns null for a field without an error, else plain text, so assertEquals compares strings
     * and not CharSequence types.
     */
    private static CharSequence error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The given string serves as both the id token and the account's identifier, so passing the
     * same string twice means the same Google account.
     */
    private static Intent account(String idToken) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"tokenId\":\"" + idToken
                + "\",\"obfuscatedIdentifier\":\"" + idToken + "\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[]}");
        // The sign-in result intent carries the account under the googleSignInAccount extra, which
        // the activity reads back.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /**
     * Opens the sign-in screen and taps the Google button; Android pauses and stops the screen while the device's
     * account picker shows, then restarts it, hands it the picker's result and resumes it.
     */
    private static LoginActivity google(Intent intent, Intent result) {
        // The given intent may carry an invite link, which the login screen reads at start.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        idle();
        LoginActivity login = controller.get();
        click(login, R.id.imageViewLoginGoogle);
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // Tapping the Google button must start Play services' sign-in hub, whose intent is kept to
        // answer it.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        controller.pause().stop().restart();
        // RESULT_OK is used even for the failing cases: the outcome depends only on the data
        // intent.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);
        controller.resume();
        // Idling lets the auth and database callbacks run before the caller inspects the screen.
        idle();
        return login;
    }
}
