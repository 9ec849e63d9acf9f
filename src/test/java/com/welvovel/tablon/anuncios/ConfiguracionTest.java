/*
 * Robolectric tests of the settings screens: the rows and dialogs of Configuracion, profile and
 * password changes in ConfiguracionUsuario, and saved searches in ConfiguracionBusqueda. Values
 * written by the dialogs are read back from Preferencias, from the server through GestorServidor,
 * or from the local busquedas table. Activities started by clicks come from the shadow
 * application's queue.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.welvovel.tablon.anuncios.servidor.BootListener;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConfiguracionTest extends PruebaAnuncios {

	/**
	 * Reads from the current dialog, so it must be called after the click that opens that dialog.
	 */
	private static Spinner spinner(int id) {
		return (Spinner) dialogo().findViewById(id);
	}

	/**
	 * Recommend and contact go through a chooser, so the real intent is the EXTRA_INTENT inside
	 * the next started one.
	 */
	private static Intent enviado() {
		return shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void susFilasAbrenPantallasYLasDeUsuarioSeOcultanSinSesion() throws Exception {
		Configuracion config = abrir(Configuracion.class);
		// Without a session, the user and group-notification rows are hidden; after login, each
		// row opens its screen or dialog.
		assertEquals(View.GONE, config.findViewById(R.id.btn_preferences1).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.btn_pref_notif_grupos).getVisibility());
		entrarConCategorias("ajustes");
		config = abrir(Configuracion.class);
		config.findViewById(R.id.btn_preferences1).performClick();
		assertEquals(ConfiguracionUsuario.class.getName(), lanzada());
		config.findViewById(R.id.btn_pref_busquedas).performClick();
		assertEquals(ConfiguracionBusqueda.class.getName(), lanzada());
		config.findViewById(R.id.btn_pref_notif_grupos).performClick();
		// All three group notifications start checked; unticking the middle one saves only that
		// one as false.
		for (int id : new int[] { R.id.cbNotifAceptado, R.id.cbNotifAnuncios, R.id.cbNotifCedido }) {
			assertTrue(((CheckBox) dialogo().findViewById(id)).isChecked());
		}
		((CheckBox) dialogo().findViewById(R.id.cbNotifAnuncios)).setChecked(false);
		dialogo().findViewById(R.id.botonAceptar).performClick();
		assertEquals("true false true", Preferencias.getNotificarAceptadoGrupo(app()) + " " + Preferencias.getNotificarAnunciosGrupo(app()) + " "
				+ Preferencias.getNotificarCedidoGrupo(app()));
	}

	@Test
	public void guardaElTamanoDePaginaYLaFrecuenciaEnMilisegundos() throws Exception {
		Configuracion config = abrir(Configuracion.class);
		config.findViewById(R.id.btn_preferences2).performClick();
		// Page size defaults to 10, and spinner position 4 is expected to store 30.
		assertEquals("10", spinner(R.id.spinnerCantidad).getSelectedItem().toString());
		spinner(R.id.spinnerCantidad).setSelection(4);
		dialogo().findViewById(R.id.botonAceptar).performClick();
		assertEquals(30, Preferencias.getElementosPorPagina(app()));
		config.findViewById(R.id.btn_preferences3).performClick();
		// Frequency is saved in milliseconds: position 1 gives 30 × 60000 = 1,800,000 and position
		// 4 gives 12 × 3600000 = 43,200,000; each save also broadcasts to BootListener.
		assertEquals("6 horas", spinner(R.id.spinnerFrecuencia).getSelectedItem().toString());
		spinner(R.id.spinnerFrecuencia).setSelection(1);
		dialogo().findViewById(R.id.botonGuardar).performClick();
		assertEquals(30 * 60000, Preferencias.getFrecuencia(app()));
		assertEquals(BootListener.class.getName(), shadowOf(app()).getBroadcastIntents().get(0).getComponent().getClassName());
		config.findViewById(R.id.btn_preferences3).performClick();
		// Reopening the dialog selects the saved value, so the stored millisecond amount maps back
		// to its label.
		assertEquals("30 minutos", spinner(R.id.spinnerFrecuencia).getSelectedItem().toString());
		spinner(R.id.spinnerFrecuencia).setSelection(4);
		dialogo().findViewById(R.id.botonGuardar).performClick();
		assertEquals(12 * 3600000, Preferencias.getFrecuencia(app()));
	}

	@Test
	public void laAyudaValoraRecomiendaYContacta() throws Exception {
		Configuracion config = abrir(Configuracion.class);
		config.findViewById(R.id.btn_preferences4).performClick();
		View ayuda = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Rating starts a VIEW intent whose address ends with this app's package id.
		ayuda.findViewById(R.id.damecinco).performClick();
		Intent valorar = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, valorar.getAction());
		assertTrue(valorar.getDataString().endsWith("details?id=com.welvovel.tablon.anuncios"));
		ayuda.findViewById(R.id.btn_recomendar).performClick();
		Intent recomendar = enviado();
		assertEquals(Intent.ACTION_SEND + " " + config.getString(R.string.txsubject), recomendar.getAction() + " " + recomendar.getStringExtra(Intent.EXTRA_SUBJECT));
		ayuda.findViewById(R.id.btn_contactar).performClick();
		Intent contactar = enviado();
		assertEquals(config.getString(R.string.txsubject2), contactar.getStringExtra(Intent.EXTRA_SUBJECT));
		// Contact fills its own subject and at least one recipient address.
		assertTrue(contactar.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("@"));
	}

	@Test
	public void cargaYGuardaLosDatosDelUsuario() throws Exception {
		int id = entrarConCategorias("perfil");
		Preferencias.guardarCiudadProvincia(app(), "Vigo", "Pontevedra");
		ConfiguracionUsuario config = abrir(ConfiguracionUsuario.class);
		// The form opens with the logged-in nick, that nick's registered email and the saved city.
		assertEquals(Preferencias.getUser(app()) + " " + Preferencias.getUser(app()) + "@correo.es Vigo",
				texto(config, R.id.editUser) + " " + texto(config, R.id.editEmail) + " " + texto(config, R.id.editCiudad));
		String nuevo = nick("renombrado");
		escribir(config, R.id.editUser, nuevo);
		escribir(config, R.id.editEmail, "nuevo@correo.es");
		escribir(config, R.id.editCiudad, "Lugo");
		// Saving changes nick and email on the server, so login works under the new nick with the
		// old password; locally the city is replaced and the province kept.
		config.findViewById(R.id.botonModificar).performClick();
		esperar();
		assertEquals(MenuPrincipal.class.getName(), lanzada());
		JSONObject datos = GestorServidor.descargarDatosUsuario(id).getJSONObject(0);
		assertEquals(nuevo + " nuevo@correo.es", datos.getString("nick") + " " + datos.getString("email"));
		assertEquals(id, GestorServidor.loginUsuario(nuevo, Md5Encrip.encriptaEnMD5("secreta")));
		assertEquals(nuevo + " Lugo Pontevedra", Preferencias.getUser(app()) + " " + Preferencias.getCiudad(app()) + " " + Preferencias.getProvincia(app()));
	}

	@Test
	public void cambiaLaContrasenaSoloConLaActualYLaNuevaRepetida() throws Exception {
		String ocupado = nick("ocupado");
		registrar(ocupado, "secreta");
		int id = entrarConCategorias("clave");
		String nick = Preferencias.getUser(app());
		ConfiguracionUsuario config = abrir(ConfiguracionUsuario.class);
		((CheckBox) config.findViewById(R.id.cbPass)).setChecked(true);
		// The password fields appear only once cbPass is ticked.
		assertTrue(config.findViewById(R.id.editPass2).isShown());
		// Cases are tried in order: a wrong current password, mismatched new ones, a nick already
		// taken, then a valid change; each of the first three shows its error from errores and
		// leaves the old password working.
		String[][] casos = { { nick, "otra", "nueva1", "nueva1" }, { nick, "secreta", "nueva1", "nueva2" }, { ocupado, "secreta", "nueva1", "nueva1" },
				{ nick, "secreta", "nueva1", "nueva1" } };
		int[] errores = { R.string.pass_incorrecto, R.string.error_pass, R.string.error_user };
		for (int i = 0; i < casos.length; i++) {
			escribir(config, R.id.editUser, casos[i][0]);
			escribir(config, R.id.editPassAct, casos[i][1]);
			escribir(config, R.id.editPass1, casos[i][2]);
			escribir(config, R.id.editPass2, casos[i][3]);
			config.findViewById(R.id.botonModificar).performClick();
			esperar();
			if (i < errores.length) {
				avisa(errores[i]);
				assertEquals(id, GestorServidor.loginUsuario(nick, Md5Encrip.encriptaEnMD5("secreta")));
			}
		}
		// Only the final valid case leaves the screen; the server and Preferencias then hold the
		// MD5 of the new password.
		assertEquals(MenuPrincipal.class.getName(), lanzada());
		assertEquals(id, GestorServidor.loginUsuario(nick, Md5Encrip.encriptaEnMD5("nueva1")));
		assertEquals(Md5Encrip.encriptaEnMD5("nueva1"), Preferencias.getPass(app()));
	}

	@Test
	public void lasBusquedasGuardadasSeListanBorranYAbrenEnElTablon() throws Exception {
		int id = entrarConCategorias("buscador");
		String clave = nick("clave");
		anuncio(id, 2, clave + " uno", true, "Vigo");
		int buscado = anuncio(id, 2, clave + " dos", true, "Vigo");
		anuncio(id, 3, clave + " tres", true, "Vigo");
		// Two saved searches: one keyed by a unique word with category 2, subcategory 1 and Vigo,
		// and one with every filter empty.
		bd().execSQL("INSERT INTO busquedas (busqueda, categoria, subcategoria, ciudad, provincia) VALUES (?, 2, 1, 'Vigo', ''), ('', 0, 0, '', '')",
				new Object[] { clave });
		ConfiguracionBusqueda config = abrir(ConfiguracionBusqueda.class);
		ListView lista = config.findViewById(R.id.listaBusquedas);
		assertEquals(2, lista.getCount());
		// Row 1 is the keyed search, shown as the quoted text, CatN/SubM and the city in brackets;
		// row 0, the empty one, is then deleted.
		View fila = lista.getAdapter().getView(1, null, lista);
		assertEquals("\"" + clave + "\" Cat2/Sub1 (Vigo)", texto(fila, R.id.textBusqueda) + " " + texto(fila, R.id.textCategSubCateg) + " " + texto(fila, R.id.textCiudProv));
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.imEliminar).performClick();
		si();
		assertEquals(1, lista.getCount());
		assertEquals(clave, registro("SELECT busqueda FROM busquedas"));
		// The search icon opens MenuPrincipal with those filters; only the two ads created in
		// category 2 match, newest first, and their ids are consecutive here, so the other one is
		// buscado - 1.
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.imSearch).performClick();
		MenuPrincipal menu = abrir(MenuPrincipal.class, shadowOf(app()).getNextStartedActivity());
		assertEquals("Cat2 / Sub1: " + clave, texto(menu, R.id.textoTitulo));
		assertEquals(buscado + " " + (buscado - 1), ids(menu, R.id.listaMensajes));
	}
}
