/*
 * Tests the Favoritos screen, which lists ads kept in the local favoritos table. The cases cover
 * listing them together with the user's own ads, filtering by category, searching by text and
 * city, offline behaviour and removing the last favourite. Rows are seeded straight into the table
 * with favorito(). The screen is then opened with the inherited helpers, and the tests compare the
 * listed ids, the title text and the confirmation dialogs.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.utils.Preferencias;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FavoritosTest extends PruebaAnuncios {

	/** Someone else's ad kept as a favourite. */
	private static void favorito(int id, int categ, String texto, String ciudad) {
		// The values are given by position, so this list must follow the table's column order.
		// Only the id, category, text and city change between calls.
		bd().execSQL("INSERT INTO favoritos VALUES (?, ?, 1, '5', ?, 1, 7, '2024-01-01', 'otro', ?, '', 0, 0)", new Object[] { id, categ, texto, ciudad });
	}

	private static void buscar(Favoritos favoritos, String texto, String ciudad) {
		// Opens the search dialog, fills text and city, and accepts it. The newest dialog is taken
		// to be the search one.
		favoritos.findViewById(R.id.botonBuscar).performClick();
		Dialog buscar = ShadowDialog.getLatestDialog();
		((TextView) buscar.findViewById(R.id.editBusqueda)).setText(texto);
		((TextView) buscar.findViewById(R.id.editCiudad)).setText(ciudad);
		buscar.findViewById(R.id.botonAceptar).performClick();
	}

	@Test
	public void listaLosFavoritosYDescargaLosAnunciosPropios() throws Exception {
		favorito(90001, 1, "de otro", "");
		int id = entrarConCategorias("coleccionista");
		int propio = anuncio(id, 2, "lo mio", true, "Vigo");
		Favoritos favoritos = abrir(Favoritos.class);
		// The user's own ad is downloaded into favoritos with the user's id and is listed after
		// the seeded one.
		assertEquals("90001 " + propio, ids(favoritos, R.id.listaFavoritos));
		assertEquals("2 lo mio Vigo " + id, registro("SELECT idcategoria, texto, ciudad, idusuario FROM favoritos WHERE id=" + propio));
		// Tapping imEdit on the first row asks to delete the favourite. Confirming relaunches
		// Favoritos and leaves one row.
		fila(favoritos, R.id.listaFavoritos, 0).findViewById(R.id.imEdit).performClick();
		assertEquals(favoritos.getString(R.string.eliminar_favorito), mensaje());
		si();
		assertEquals(Favoritos.class.getName(), lanzada());
		assertEquals(1, bd().rawQuery("SELECT id FROM favoritos", null).getCount());
	}

	@Test
	public void filtraBuscaYRestaura() throws Exception {
		entrarConCategorias("filtrador");
		favorito(1, 1, "casa en Vigo", "Vigo");
		favorito(2, 2, "coche rojo", "Vigo");
		favorito(3, 2, "coche azul", "Lugo");
		Favoritos favoritos = abrir(Favoritos.class);
		// Rows come out in descending id order.
		assertEquals("3 2 1", ids(favoritos, R.id.listaFavoritos));
		// Spinner position 2 selects category 2, titled Cat2, which leaves favourites 3 and 2.
		favoritos.findViewById(R.id.botonFiltrar).performClick();
		((Spinner) dialogo().findViewById(R.id.spinnerCateg)).setSelection(2);
		dialogo().findViewById(R.id.botonAceptar).performClick();
		assertEquals("3 2", ids(favoritos, R.id.listaFavoritos));
		assertEquals("Cat2", texto(favoritos, R.id.textoTitulo));
		// The city "vigo" matches "Vigo" regardless of case and combines with both the category
		// filter and the text, so the title reads "Cat2: coche".
		buscar(favoritos, "coche", "vigo");
		assertEquals("2", ids(favoritos, R.id.listaFavoritos));
		assertEquals("Cat2: coche", texto(favoritos, R.id.textoTitulo));
		// Restoring clears both the filter and the search, and hides the title bar.
		favoritos.findViewById(R.id.botonRestaurar).performClick();
		assertEquals("3 2 1", ids(favoritos, R.id.listaFavoritos));
		assertFalse(favoritos.findViewById(R.id.layoutTitulo).isShown());
		// A search for "Vigo" with no city matches the ad text only. Favourite 1 is found, but not
		// 2, although 2 is in Vigo.
		buscar(favoritos, "Vigo", "");
		assertEquals("1", ids(favoritos, R.id.listaFavoritos));
		assertEquals("Vigo", texto(favoritos, R.id.textoTitulo));
		assertTrue(favoritos.findViewById(R.id.botonRestaurar).isShown());
		// Choosing spinner position 0 keeps the current search result instead of undoing it.
		favoritos.findViewById(R.id.botonFiltrar).performClick();
		((Spinner) dialogo().findViewById(R.id.spinnerCateg)).setSelection(0);
		dialogo().findViewById(R.id.botonAceptar).performClick();
		assertEquals("1", ids(favoritos, R.id.listaFavoritos));
	}

	@Test
	public void sinConexionListaYOfreceReintentar() throws Exception {
		entrarConCategorias("viajero");
		// With online set to false the screen warns but still lists the local row.
		Preferencias.setOnline(app(), false);
		favorito(5, 1, "guardado", "");
		Favoritos favoritos = abrir(Favoritos.class);
		avisa(R.string.mensaje_sin_conexion);
		assertEquals("5", ids(favoritos, R.id.listaFavoritos));
		// Both the Home button and the messages button ask to go online; confirming launches
		// MainActivity.
		for (int boton : new int[] { R.id.botonHome, R.id.botonMp }) {
			favoritos.findViewById(boton).performClick();
			assertEquals(favoritos.getString(R.string.mens_sin_conexion_fav), mensaje());
			si();
			assertEquals(MainActivity.class.getName(), lanzada());
		}
	}

	@Test
	public void quitarElUltimoFavoritoYActualizarVaciaLaLista() throws Exception {
		entrarConCategorias("arrepentido");
		favorito(90002, 1, "ya no", "");
		Favoritos favoritos = abrir(Favoritos.class);
		// Toggling the favourite off and then refreshing must leave no rows.
		fila(favoritos, R.id.listaFavoritos, 0).findViewById(R.id.botonFavorito).performClick();
		favoritos.findViewById(R.id.botonActualizar).performClick();
		esperar();
		assertEquals("", ids(favoritos, R.id.listaFavoritos));
	}
}
