package hoop.hooppremium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start: runs the app in its host, Robolectric. It asks the package manager for the
 * manifest's MAIN/LAUNCHER activity, starts it and prints the texts its screen shows. Given
 * -Dlogin=user:password it types them into the login screen, presses Log in and prints the screen
 * that follows. Run it with: mvn -B test -Dtest=AppStart [-Dhoop.server=... -Dlogin=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(query, 0);
        return new Intent(query).setClassName(context, found.get(0).activityInfo.name);
    }

    static Activity startLauncher() throws Exception {
        return start(launcherIntent());
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types user and password into the login screen, presses Log in and returns the screen it starts. */
    static Intent logIn(final Activity login, String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.etUsername)).setText(user);
        ((TextView) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(login).getNextStartedActivity();
            }
        });
    }

    /** Lets the app's requests (own threads) and the main looper run until done gives a value; null after 10 s. */
    static <T> T await(Callable<T> done) throws Exception {
        T value = done.call();
        for (int i = 0; value == null && i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            value = done.call();
        }
        return value;
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = startLauncher();
        print("Started ", activity);
        String login = System.getProperty("login");
        if (login == null) return;
        int colon = login.indexOf(':');
        Intent next = logIn(activity, login.substring(0, colon), login.substring(colon + 1));
        if (next == null) System.out.println("Log in: no screen followed (is the server at " + System.getProperty("hoop.server") + "?)");
        else print("Log in as " + login.substring(0, colon) + " started ", start(next));
    }

    static void print(String what, Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println(what + activity.getClass().getName() + ", showing:");
        System.out.print(texts);
    }
}
