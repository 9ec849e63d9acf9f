/*
 * UI tests for MenuPrincipal and the screens it launches. They cover paging the ad list, searching
 * with filters and saving the search, the options menu including logout that empties the local
 * tables, the buttons' targets and their new-item badges, an ad without subcategory reaching
 * Favoritos, and a filter chosen while the first page is still loading. Ads are posted through the
 * server helpers, the screen is built with Robolectric, and each action is followed by esperar
 * before lists, titles, dialogs or the local database are read.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.welvovel.tablon.stub.ServidorTablon;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class TablonTest extends PruebaAnuncios {
	/**
	 * Local tables that logout must leave empty; the first two are filled with explicit rows, the
	 * rest with DEFAULT VALUES.
	 */
	private static final String[] TABLAS = { "favoritos", "datoscontacto", "mensajes", "busquedas", "Grupos", "anunciosgrupos" };

	/** Fills the search dialog, the one shown at start or else opened with botonBuscar; position 0 of the spinners is "all". */
	private static void buscar(MenuPrincipal menu, int categ, int subCateg, String texto, String ciudad, boolean guardar) throws Exception {
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo == null || !dialogo.isShowing()) {
			menu.findViewById(R.id.botonBuscar).performClick();
			dialogo = ShadowDialog.getLatestDialog();
		}
		((Spinner) dialogo.findViewById(R.id.spinnerCateg)).setSelection(categ);
		((Spinner) dialogo.findViewById(R.id.spinnerSubcateg)).setSelection(subCateg);
		((TextView) dialogo.findViewById(R.id.editBusqueda)).setText(texto);
		// Opens the advanced part of the dialog, which holds the city field set next.
		dialogo.findViewById(R.id.busquedaavanzada).performClick();
		((TextView) dialogo.findViewById(R.id.editCiudad)).setText(ciudad);
		((CheckBox) dialogo.findViewById(R.id.checkBoxNotificar)).setChecked(guardar);
		dialogo.findViewById(R.id.botonAceptar).performClick();
		esperar();
	}

	private static int fondo(MenuPrincipal menu, int boton) {
		// The drawable resource the background was created from, so badges can be compared with
		// R.drawable ids.
		return shadowOf(menu.findViewById(boton).getBackground()).getCreatedFromResId();
	}

	@Test
	public void listaLosUltimosYCargaOtraPaginaAlLlegarAlFinal() throws Exception {
		int id = entrarConCategorias("lista");
		String mios = "";
		for (int i = 0; i < 5; i++) {
			// Prepending puts the expected ids newest first; ids 11 to 15 give "15 14 13 12 11 ".
			mios = anuncio(id, 1, "anuncio " + i, true, "Vigo") + " " + mios;
		}
		Preferencias.setElementosPorPagina(app(), 2);
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		GridView lista = menu.findViewById(R.id.listaMensajes);
		int antes = lista.getCount();
		// With two per page, the first load gives an even count below five, so further pages are
		// needed.
		assertTrue(antes % 2 == 0 && antes < 5);
		while (antes < 5) {
			// Selecting the last loaded row counts as reaching the end, and each time it must load
			// at least one more row.
			lista.setSelection(antes - 1);
			esperar();
			assertTrue(lista.getCount() > antes);
			antes = lista.getCount();
		}
		// Other ads may follow on the server, so only the start of the list is compared.
		assertTrue((ids(menu, R.id.listaMensajes) + " ").startsWith(mios));
	}

	@Test
	public void buscaConFiltrosGuardaLaBusquedaYVuelveALaLista() throws Exception {
		int id = entrarConCategorias("busca");
		String clave = nick("clave");
		int casa = anuncio(id, 1, clave + " casa", true, "Vigo"), coche = anuncio(id, 2, "coche " + clave, true, "Lugo");
		int moto = anuncio(id, 2, "moto " + clave, true, "Vigo");
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		// Category 2, subcategory 1, the text in upper case and the city in lower case: only moto
		// matches, so text and city are matched regardless of case.
		buscar(menu, 2, 1, clave.toUpperCase(), "vigo", true);
		avisa(R.string.toast_busqueda_guardada);
		assertEquals("" + moto, ids(menu, R.id.listaMensajes));
		assertEquals("Cat2 / Sub1: " + clave.toUpperCase(), texto(menu, R.id.textoTitulo));
		// The saved search keeps the text as typed and stores the matched ad as its last one.
		assertEquals(clave.toUpperCase() + " 2 1 vigo " + moto, registro("SELECT busqueda, categoria, subcategoria, ciudad, ultimoAnuncio FROM busquedas"));
		String todos = moto + " " + coche + " " + casa;
		menu.findViewById(R.id.botonRestaurar).performClick();
		esperar();
		assertTrue((ids(menu, R.id.listaMensajes) + " ").startsWith(todos + " "));
		assertEquals(menu.getString(R.string.tituloPorDefectoLista), texto(menu, R.id.textoTitulo));
		// Restoring shows every ad again, resets the title and hides the restore button.
		assertFalse(menu.findViewById(R.id.botonRestaurar).isShown());
		// A text-only search without saving: all three ads match and no second busquedas row is
		// written.
		buscar(menu, 0, 0, clave, "", false);
		assertEquals(todos, ids(menu, R.id.listaMensajes));
		assertEquals(1, bd().rawQuery("SELECT id FROM busquedas", null).getCount());
		// Refresh leaves no filter in place: the title is the default and the full list returns.
		menu.findViewById(R.id.botonActualizar).performClick();
		esperar();
		assertEquals(menu.getString(R.string.tituloPorDefectoLista), texto(menu, R.id.textoTitulo));
		assertTrue((ids(menu, R.id.listaMensajes) + " ").startsWith(todos + " "));
	}

	@Test
	public void elMenuDeOpciones() throws Exception {
		entrarConCategorias("opciones");
		// Every table in TABLAS gets a row, so the logout check below proves that each one was
		// emptied.
		bd().execSQL("INSERT INTO favoritos VALUES (1, 1, 1, '', '', 1, 1, '', '', '', '', 0, 0)");
		bd().execSQL("INSERT INTO datoscontacto VALUES (1, '', '', '', '', '')");
		for (int i = 2; i < TABLAS.length; i++) {
			bd().execSQL("INSERT INTO " + TABLAS[i] + " DEFAULT VALUES");
		}
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		RoboMenu opciones = new RoboMenu();
		menu.onCreateOptionsMenu(opciones);
		// A logged-in user gets no item 5.
		assertNull(opciones.findItem(5));
		// Item 0 opens the page-size dialog, where spinner position 3 saves 20 per page.
		shadowOf(menu).clickMenuItem(0);
		((Spinner) dialogo().findViewById(R.id.spinnerCantidad)).setSelection(3);
		dialogo().findViewById(R.id.botonAceptar).performClick();
		assertEquals(20, Preferencias.getElementosPorPagina(app()));
		// Item 4 shows the txhelp1 help, compared after HTML is stripped.
		shadowOf(menu).clickMenuItem(4);
		assertEquals(Html.fromHtml(menu.getString(R.string.txhelp1)).toString(),
				texto(ShadowDialog.getLatestDialog(), R.id.TextViewResultado));
		shadowOf(menu).clickMenuItem(1);
		assertEquals(ConfiguracionUsuario.class.getName(), lanzada());
		// Item 2 is logout: after yes, the stored id is 0, every local table is empty and
		// MainActivity starts.
		shadowOf(menu).clickMenuItem(2);
		si();
		assertEquals(0, Preferencias.getId(app()));
		for (String tabla : TABLAS) {
			assertEquals(tabla, 0, bd().rawQuery("SELECT * FROM " + tabla, null).getCount());
		}
		assertEquals(MainActivity.class.getName(), lanzada());
		// Reopened while logged out, the menu has no item 1, item 3 asks and then finishes the
		// screen, and item 5 starts MainActivity with login true.
		menu = abrir(MenuPrincipal.class);
		opciones = new RoboMenu();
		menu.onCreateOptionsMenu(opciones);
		assertNull(opciones.findItem(1));
		shadowOf(menu).clickMenuItem(3);
		si();
		assertTrue(menu.isFinishing());
		shadowOf(menu).clickMenuItem(5);
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("login", false));
	}

	@Test
	public void susBotonesAbrenSusPantallasYAvisanDeLoNuevo() throws Exception {
		entrarConCategorias("botones");
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		// Without unread messages or unopened groups, neither badge background is used.
		assertNotEquals(R.drawable.btmpnuevo, fondo(menu, R.id.botonMp));
		assertNotEquals(R.drawable.btcanalpin, fondo(menu, R.id.botonCanal));
		// An unread message and an unopened group make both badges appear on the next open.
		bd().execSQL("INSERT INTO mensajes (id, leido) VALUES (1, 0)");
		bd().execSQL("INSERT INTO anunciosgrupos (idgrupo, abierto) VALUES (1, 0)");
		menu = abrir(MenuPrincipal.class);
		assertEquals(R.drawable.btmpnuevo, fondo(menu, R.id.botonMp));
		assertEquals(R.drawable.btcanalpin, fondo(menu, R.id.botonCanal));
		int[] botones = { R.id.botonMp, R.id.botonFavoritos, R.id.botonAltaMensaje, R.id.botonCanal, R.id.botonOpciones };
		Class<?>[] pantallas = { BuzonMensPriv.class, Favoritos.class, AltaMensaje.class, ListaGrupos.class, Configuracion.class };
		// lanzada consumes each intent, so every iteration checks the screen its own button
		// started.
		for (int i = 0; i < botones.length; i++) {
			menu.findViewById(botones[i]).performClick();
			assertEquals(pantallas[i].getName(), lanzada());
		}
	}

	@Test
	public void unAnuncioSinSubcategoriaSeListaYSeGuardaEnFavoritos() throws Exception {
		entrarConCategorias("sinsub");
		int otro = registrar(nick("vendedor"), "secreta");
		// Subcategory 0, with no city and no province.
		int id = GestorServidor.enviarMensaje(otro, 1, 0, "10", "sin subcategoria", true, Locale.getDefault().getISO3Language(), "", "", 0)
				.getJSONObject(0).getInt("id");
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		assertTrue((ids(menu, R.id.listaMensajes) + " ").startsWith(id + " "));
		// The favourite button is clicked on a row freshly built by the adapter.
		fila(menu, R.id.listaMensajes, 0).findViewById(R.id.botonFavorito).performClick();
		esperar();
		// Favoritos then lists exactly that ad.
		assertEquals("" + id, ids(abrir(Favoritos.class), R.id.listaFavoritos));
	}

	@Test
	public void unFiltroElegidoMientrasCargaLaListaSigueEnLaPaginaSiguiente() throws Exception {
		int id = entrarConCategorias("impaciente");
		String clave = nick("prisa");
		// One match first, then three more matches and four other ads: the filtered list holds
		// four, so with pages of three the oldest match, primero, only arrives on page 2.
		int primero = anuncio(id, 2, clave, true, "");
		for (int i = 0; i < 7; i++) {
			anuncio(id, i < 3 ? 2 : 1, i < 3 ? clave : "otro", true, "");
		}
		// Three rows fill more than the screen, so only the scroll below asks for page 2.
		Preferencias.setElementosPorPagina(app(), 3);
		MenuPrincipal menu;
		// The server answers nothing until the filter is chosen, so the first page is still loading.
		synchronized (ReflectionHelpers.getStaticField(ServidorTablon.class, "bd")) {
			menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
			menu.findViewById(R.id.botonBuscar).performClick();
			((Spinner) dialogo().findViewById(R.id.spinnerCateg)).setSelection(2);
			((TextView) dialogo().findViewById(R.id.editBusqueda)).setText(clave);
			dialogo().findViewById(R.id.botonAceptar).performClick();
		}
		// The lock is released here, so the queued requests run.
		esperar();
		GridView lista = menu.findViewById(R.id.listaMensajes);
		lista.setSelection(lista.getCount() - 1);
		esperar();
		// primero appearing last shows that page 2 was fetched with the filter still applied.
		assertTrue(ids(menu, R.id.listaMensajes).endsWith(" " + primero));
	}
}
