// The host's part of the start command, with Robolectric standing in for the Android device: it
// starts the board server stand-in, launches MainActivity, the launcher, on a device with a
// connected Wi-Fi network, starts each activity the app asks for until the app waits for the
// user, saves a PNG of the screen as target/pantalla.png and prints which activity shows and its
// texts. Run it with: mvn -q test -Dtest=Arranque
// Its static helpers (the network, waiting for the app's threads, the next activity) serve the
// tests too.
package com.welvovel.tablon.arranque;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.MainActivity;
import com.welvovel.tablon.stub.ServidorTablon;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServidorTablon.arrancar();
		red(true);
		Activity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
		esperar();
		for (Activity otra; (otra = siguiente()) != null; esperar()) {
			actividad = otra;
		}
		View raiz = actividad.getWindow().getDecorView();
		Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(imagen));
		try (OutputStream png = new FileOutputStream("target/pantalla.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Pantalla: " + actividad.getClass().getSimpleName() + " (target/pantalla.png)");
		textos(raiz);
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("Diálogo abierto:");
			textos(dialogo.getWindow().getDecorView());
		}
	}

	/** Leaves the device with its Wi-Fi network connected or not, and its mobile data off. */
	public static void red(boolean conectada) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, red(ConnectivityManager.TYPE_WIFI, "WIFI", conectada));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, red(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
	}

	private static NetworkInfo red(int tipo, String nombre, boolean conectada) {
		NetworkInfo red = ShadowNetworkInfo.newInstance(conectada ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				tipo, 0, true, conectada);
		// A shadowed NetworkInfo has no type name; a real device's names its type.
		ReflectionHelpers.setField(red, "mTypeName", nombre);
		return red;
	}

	/** Runs the main looper until no thread is working in the app's code and nothing is left to run. */
	public static void esperar() throws InterruptedException {
		long limite = System.currentTimeMillis() + 30000;
		int quietas = 0;
		while (quietas < 3) {
			if (System.currentTimeMillis() > limite) {
				throw new AssertionError("the app is still working after 30 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			quietas = trabajando() ? 0 : quietas + 1;
			Thread.sleep(15);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean trabajando() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> hilo : Thread.getAllStackTraces().entrySet()) {
			if (hilo.getKey() != Thread.currentThread()) {
				for (StackTraceElement paso : hilo.getValue()) {
					if (paso.getClassName().startsWith("com.welvovel.tablon.anuncios.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Creates and shows the next activity the app started, as the system would; null when there is none. */
	public static Activity siguiente() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null) {
			return null;
		}
		Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	private static void textos(View vista) {
		if (vista.getVisibility() != View.VISIBLE) {
			return;
		}
		if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
			System.out.println("  " + vista.getClass().getSimpleName() + ": " + ((TextView) vista).getText());
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				textos(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
