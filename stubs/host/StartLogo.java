// Stand-in for the Android host: starts the web server stand-in, launches LogoActivity (the launcher)
// under Robolectric as a device would, waits for the server's answer and prints the login screen.
// Run: mvn -q test -Dtest=StartLogo
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariza.cnswybao.LogoActivity;
import com.drariza.cnswybao.R;

import swy.SwyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartLogo {

	@Test
	public void start() throws Exception {
		System.out.println("server: " + SwyServer.shared().url());
		LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
		TextView promit = (TextView) activity.findViewById(R.id.tv_logopromit);
		for (int i = 0; i < 100 && promit.getText().length() == 0; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
			if (!"[null]".equals(text)) {
				System.out.println(text);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
