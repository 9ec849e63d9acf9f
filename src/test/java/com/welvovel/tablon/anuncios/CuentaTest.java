package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.red;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

	@Test
	public void conElExtraLoginMuestraElFormulario() throws Exception {
		red(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("login", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		esperar();
		assertEquals(View.GONE, main.findViewById(R.id.layoutInicio).getVisibility());
		for (int id : new int[] { R.id.editUser, R.id.editPass, R.id.botonLogin, R.id.botonRegistrarse }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
			assertEquals(true, main.findViewById(id).isShown());
		}
	}
}
