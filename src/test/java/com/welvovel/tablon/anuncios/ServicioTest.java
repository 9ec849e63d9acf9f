/*
 * Drives the background Servicio the way the device would: a boot broadcast starts it, each
 * startCommand makes it fetch from the server, and the tests then check the local database rows
 * and the notifications it leaves. arrancar sets a shared ServiceController that tic reuses. tic
 * cancels all notifications before each tick, so a null notification means nothing was posted in
 * that tick. The tests cover private messages, saved searches, group ads, authorisations, groups
 * handed over, several notices in one tick, and that a restart or destroy leaves no later update.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.servidor.Servicio;
import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Each start gives Servicio a single task: the default six-hour period leaves only its immediate tick. */
public class ServicioTest extends PruebaTablon {
	/**
	 * Null until arrancar runs; tic and the destroy in alDetenerseNoVuelveAActualizar need it set.
	 */
	private ServiceController<Servicio> servicio;

	/** The boot broadcast reaches BootListener, which starts Servicio; it is created as the system would, and ticks at once. */
	private void arrancar() throws InterruptedException {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		esperar();
		// The service is built from the intent BootListener started it with; create() only runs
		// onCreate, so the first fetch comes from the tic that follows.
		servicio = Robolectric.buildService(Servicio.class, shadowOf(app()).getNextStartedService()).create();
		tic();
	}

	/** Each start replaces the task, whose first run is immediate. */
	private void tic() throws InterruptedException {
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Flags 0 and start id 1; the wait afterwards lets the tick's background fetch finish
		// before any assertion.
		servicio.startCommand(0, 1);
		esperar();
	}

	private ShadowNotificationManager avisos() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void comprobarAviso(int id, int titulo, String texto, Class<?> abre) {
		Notification aviso = avisos().getNotification(id);
		assertEquals(app().getString(titulo), shadowOf(aviso).getContentTitle().toString());
		// String.valueOf on both sides lets a null expected text match a notification with no
		// content text, since both become "null".
		assertEquals(String.valueOf(texto), String.valueOf(shadowOf(aviso).getContentText()));
		assertEquals(abre.getName(), extras(id).getComponent().getClassName());
		// defaults is compared exactly, so the notice must ask for the default sound alone.
		assertEquals(Notification.DEFAULT_SOUND, aviso.defaults);
	}

	private Intent extras(int id) {
		// The intent inside the notification's PendingIntent, that is, what a tap would start,
		// along with its extras.
		return shadowOf(avisos().getNotification(id).contentIntent).getSavedIntent();
	}

	private int anuncio(int autor, int categ, int subCateg, String texto, String ciudad, int grupo) throws Exception {
		// Unlike the parent's anuncio, category, subcategory and group are chosen here, and the
		// province is left empty.
		return GestorServidor.enviarMensaje(autor, categ, subCateg, "10", texto, true, Locale.getDefault().getISO3Language(), ciudad, "", grupo)
				.getJSONObject(0).getInt("id");
	}

	private String fila(String sql) {
		Cursor cur = bd().rawQuery(sql, null);
		StringBuilder fila = new StringBuilder();
		while (cur.moveToNext()) {
			for (int i = 0; i < cur.getColumnCount(); i++) {
				// Columns are joined by commas and every row ends in a semicolon; rows (5,hola,10)
				// and (6,vale,0) give "5,hola,10;6,vale,0;", and no rows give "".
				fila.append(cur.getString(i)).append(i + 1 < cur.getColumnCount() ? "," : ";");
			}
		}
		return fila.toString();
	}

	@Test
	public void guardaLosMensajesPrivadosYAvisaDeLosRecibidos() throws Exception {
		String nick = nick("mp"), otro = nick("otro");
		int id = entrar(nick), idOtro = registrar(otro, "secreta");
		GestorServidor.enviarMensajePrivado(id, otro, "hola", "Pregunta", 0, 0, "10:00", "2025-01-02");
		// While offline, the first tick must store nothing, not even the message already on the
		// server.
		red(false);
		arrancar();
		assertEquals("", fila("SELECT id FROM mensajes"));
		red(true);
		tic();
		// Back online, only the user's own sent message exists, so no notice is posted.
		assertNull(avisos().getNotification(Servicio.ID_NOTIF_MP));
		GestorServidor.enviarMensajePrivado(idOtro, nick, "vale", "Re: Pregunta", 0, 0, "11:00", "2025-01-02");
		tic();
		// Both directions are kept in id order, with the received message unread (leido 0), and
		// the sender's contact data is cached in datoscontacto.
		assertEquals(id + ",hola,10;" + idOtro + ",vale,0;", fila("SELECT idemisor, texto, leido FROM mensajes ORDER BY id"));
		assertEquals(otro + "," + otro + "@correo.es;", fila("SELECT nick, email FROM datoscontacto WHERE idusuario=" + idOtro));
		// A private-message notice has no content text and opens BuzonMensPriv.
		comprobarAviso(Servicio.ID_NOTIF_MP, R.string.nuevo_mp, null, BuzonMensPriv.class);
	}

	@Test
	public void avisaDeCadaBusquedaGuardadaConUnAnuncioNuevo() throws Exception {
		entrar(nick("busca"));
		int autor = registrar(nick("autor"), "secreta");
		// Real names are copied from the server because the notice text shows them; category 2
		// with subcategory 1 reads "Vehicles/For sale".
		for (Categoria c : GestorServidor.obtenerCategorias(0)) {
			bd().execSQL("INSERT INTO categorias (id,nombre) VALUES (?,?)", new Object[] { c.getId(), c.getNombre() });
		}
		for (Categoria c : GestorServidor.obtenerSubCategorias(0)) {
			bd().execSQL("INSERT INTO subcategorias (id,nombre) VALUES (?,?)", new Object[] { c.getId(), c.getNombre() });
		}
		String bici = nick("bici"), piso = nick("piso");
		String guardar = "INSERT INTO busquedas (busqueda,categoria,subcategoria,ciudad,provincia,ultimoAnuncio) VALUES (?,?,?,?,'',?)";
		// The bici search starts with ultimoAnuncio set to an ad that already matches, so that ad
		// is not new. The piso search starts at 0, with category 0, subcategory 4 and city Madrid.
		bd().execSQL(guardar, new Object[] { bici, 2, 1, "", anuncio(autor, 2, 1, bici, "", 0) });
		bd().execSQL(guardar, new Object[] { piso, 0, 4, "Madrid", 0 });
		arrancar();
		// No new match yet: the only bici ad is the stored last one, and no ad contains the piso
		// text.
		assertNull(avisos().getNotification(Servicio.ID_NOTIF_BUSQ));
		// The bici text appears inside a longer ad text, and the piso ad has category 1 yet
		// matches a search with category 0.
		int nuevoBici = anuncio(autor, 2, 1, "una " + bici, "", 0), nuevoPiso = anuncio(autor, 1, 4, piso, "Madrid", 0);
		tic();
		// Each search's ultimoAnuncio moves to its newest match.
		assertEquals(nuevoBici + ";" + nuevoPiso + ";", fila("SELECT ultimoAnuncio FROM busquedas ORDER BY id"));
		// The notice text joins the search text and the names with hyphens: bici plus
		// "Vehicles/For sale", with nothing for an empty city.
		comprobarAviso(Servicio.ID_NOTIF_BUSQ, R.string.nuevo_anuncio_busqueda, bici + "-Vehicles/For sale", MenuPrincipal.class);
		// The extras let MenuPrincipal rerun the search; here they concatenate to the bici text
		// followed by "2" and "1".
		assertEquals(bici + 2 + 1, extras(Servicio.ID_NOTIF_BUSQ).getStringExtra("busqueda") + extras(Servicio.ID_NOTIF_BUSQ).getIntExtra("categoria", -1) + extras(Servicio.ID_NOTIF_BUSQ).getIntExtra("subCateg", -1));
		// Only piso gains a match now (category 3, subcategory 4, Madrid), so the notice switches
		// to it.
		anuncio(autor, 3, 4, "otro " + piso, "Madrid", 0);
		tic();
		// Category 0 adds no name, subcategory 4 reads "Wanted", and the city is appended:
		// piso-Wanted-Madrid.
		comprobarAviso(Servicio.ID_NOTIF_BUSQ, R.string.nuevo_anuncio_busqueda, piso + "-Wanted-Madrid", MenuPrincipal.class);
		assertEquals(piso + 0 + 4 + "Madrid", extras(Servicio.ID_NOTIF_BUSQ).getStringExtra("busqueda") + extras(Servicio.ID_NOTIF_BUSQ).getIntExtra("categoria", -1) + extras(Servicio.ID_NOTIF_BUSQ).getIntExtra("subCateg", -1)
				+ extras(Servicio.ID_NOTIF_BUSQ).getStringExtra("ciudad"));
	}

	@Test
	public void marcaSinAbrirLosGruposConAnunciosNuevos() throws Exception {
		int id = entrar(nick("socio")), admin = registrar(nick("admin"), "secreta");
		int grupo = GestorServidor.crearGrupo(admin, nick("grupo"), "Un grupo", 1);
		GestorServidor.unirseaGrupo(id, grupo, true);
		int visto = anuncio(admin, 1, 1, "visto", "", grupo);
		// Local state records the already posted ad as the group's newest and marks the group as
		// opened.
		bd().execSQL("INSERT INTO grupos (id,autorizado,nombre,tipo) VALUES (?,1,'g',1)", new Object[] { grupo });
		bd().execSQL("INSERT INTO anunciosgrupos (idgrupo,ultimoanuncio,abierto) VALUES (?,?,1)", new Object[] { grupo, visto });
		arrancar();
		// Nothing is new, so the row is unchanged and no notice is posted.
		assertEquals(visto + ",1;", fila("SELECT ultimoanuncio, abierto FROM anunciosgrupos"));
		assertNull(avisos().getNotification(Servicio.ID_NOTIF_ANUNCIO_GRUPO));
		Preferencias.setNotificarAnunciosGrupo(app(), false);
		int nuevo = anuncio(admin, 1, 1, "nuevo", "", grupo);
		tic();
		// With group notices off, the row still moves to the new ad and turns unopened (abierto
		// 0), but no notice appears.
		assertEquals(nuevo + ",0;", fila("SELECT ultimoanuncio, abierto FROM anunciosgrupos"));
		assertNull(avisos().getNotification(Servicio.ID_NOTIF_ANUNCIO_GRUPO));
		Preferencias.setNotificarAnunciosGrupo(app(), true);
		anuncio(admin, 1, 1, "otro", "", grupo);
		tic();
		// With notices back on, one more ad brings the notice, which opens ListaGrupos with
		// favoritos set.
		comprobarAviso(Servicio.ID_NOTIF_ANUNCIO_GRUPO, R.string.nuevos_anuncios_en_grupos, null, ListaGrupos.class);
		assertTrue(extras(Servicio.ID_NOTIF_ANUNCIO_GRUPO).getBooleanExtra("favoritos", false));
	}

	@Test
	public void avisaDeAutorizacionesYGruposCedidos() throws Exception {
		int id = entrar(nick("socio")), admin = registrar(nick("admin"), "secreta");
		String privado = nick("privado"), cedido = nick("cedido");
		int grupo = GestorServidor.crearGrupo(admin, privado, "Privado", 2);
		// Joined with false and stored locally with autorizado 0.
		GestorServidor.unirseaGrupo(id, grupo, false);
		bd().execSQL("INSERT INTO grupos (id,autorizado,nombre,tipo) VALUES (?,0,?,2)", new Object[] { grupo, privado });
		arrancar();
		assertNull(avisos().getNotification(Servicio.ID_NOTIF_AUTORIZADO));
		GestorServidor.autorizarUsuario(grupo, id, true);
		tic();
		// After authorisation, the local row turns to 1 and an anunciosgrupos row appears for the
		// group.
		assertEquals("1;" + grupo + ";", fila("SELECT autorizado FROM grupos") + fila("SELECT idgrupo FROM anunciosgrupos"));
		comprobarAviso(Servicio.ID_NOTIF_AUTORIZADO, R.string.has_sido_autorizado_en_grupo, privado, AnunciosGrupo.class);
		Intent abre = extras(Servicio.ID_NOTIF_AUTORIZADO);
		// A tap opens that group with its type and creador false; group 7 would give "72false".
		assertEquals(grupo + "2false", "" + abre.getIntExtra("idGrupo", 0) + abre.getIntExtra("tipo", 0) + abre.getBooleanExtra("creador", false));
		int[] grupos = new int[3];
		for (int i = 0; i < 3; i++) {
			grupos[i] = GestorServidor.crearGrupo(admin, cedido + i, "Cedido", 3);
		}
		// Handing one group to the user brings a single-group notice that names it and opens it
		// with creador true.
		GestorServidor.modificarGrupo(grupos[0], id, cedido + 0, "Cedido", 3);
		tic();
		comprobarAviso(Servicio.ID_NOTIF_CONTROL_GRUPO, R.string.te_cedieron_control_en_grupo, cedido + 0, AnunciosGrupo.class);
		abre = extras(Servicio.ID_NOTIF_CONTROL_GRUPO);
		assertEquals(grupos[0] + "3true", "" + abre.getIntExtra("idGrupo", 0) + abre.getIntExtra("tipo", 0) + abre.getBooleanExtra("creador", false));
		// With handover notices off, two handovers in one tick post nothing. The tick after they
		// are turned back on still reports them, as a plural notice that opens ListaGrupos.
		Preferencias.setNotificarCedidoGrupo(app(), false);
		GestorServidor.modificarGrupo(grupos[1], id, cedido + 1, "Cedido", 3);
		GestorServidor.modificarGrupo(grupos[2], id, cedido + 2, "Cedido", 3);
		tic();
		assertNull(avisos().getNotification(Servicio.ID_NOTIF_CONTROL_GRUPO));
		Preferencias.setNotificarCedidoGrupo(app(), true);
		tic();
		comprobarAviso(Servicio.ID_NOTIF_CONTROL_GRUPO, R.string.te_cedieron_control_en_grupos, null, ListaGrupos.class);
		assertTrue(extras(Servicio.ID_NOTIF_CONTROL_GRUPO).getBooleanExtra("favoritos", false));
	}

	@Test
	public void unMismoTicDejaCadaAvisoConSuIdYSuGrupo() throws Exception {
		String nick = nick("todo"), clave = nick("clave"), privado = nick("privado"), cedido = nick("cedido");
		int id = entrar(nick), admin = registrar(nick("admin"), "secreta");
		int publico = GestorServidor.crearGrupo(admin, nick("publico"), "Publico", 1), grupo = GestorServidor.crearGrupo(admin, privado, "Privado", 2);
		int grupoCedido = GestorServidor.crearGrupo(admin, cedido, "Cedido", 3);
		GestorServidor.unirseaGrupo(id, publico, true);
		GestorServidor.unirseaGrupo(id, grupo, false);
		// Multi-row insert: the public group is authorised, the private one not yet.
		bd().execSQL("INSERT INTO grupos (id,autorizado,nombre,tipo) VALUES (?,1,'p',1), (?,0,?,2)", new Object[] { publico, grupo, privado });
		bd().execSQL("INSERT INTO anunciosgrupos (idgrupo,ultimoanuncio,abierto) VALUES (?,0,1)", new Object[] { publico });
		bd().execSQL("INSERT INTO busquedas (busqueda,categoria,subcategoria,ciudad,provincia,ultimoAnuncio) VALUES (?,0,0,'','',0)", new Object[] { clave });
		anuncio(admin, 1, 1, clave, "", 0);
		anuncio(admin, 1, 1, "nuevo", "", publico);
		GestorServidor.enviarMensajePrivado(admin, nick, "hola", "Hola", 0, 0, "10:00", "2025-01-02");
		GestorServidor.autorizarUsuario(grupo, id, true);
		GestorServidor.modificarGrupo(grupoCedido, id, cedido, "Cedido", 3);
		// One tick must raise all five kinds of notice, each under its own id.
		arrancar();
		comprobarAviso(Servicio.ID_NOTIF_MP, R.string.nuevo_mp, null, BuzonMensPriv.class);
		comprobarAviso(Servicio.ID_NOTIF_BUSQ, R.string.nuevo_anuncio_busqueda, clave, MenuPrincipal.class);
		comprobarAviso(Servicio.ID_NOTIF_ANUNCIO_GRUPO, R.string.nuevos_anuncios_en_grupos, null, ListaGrupos.class);
		comprobarAviso(Servicio.ID_NOTIF_AUTORIZADO, R.string.has_sido_autorizado_en_grupo, privado, AnunciosGrupo.class);
		comprobarAviso(Servicio.ID_NOTIF_CONTROL_GRUPO, R.string.te_cedieron_control_en_grupo, cedido, AnunciosGrupo.class);
		// Authorisation and handover notices both carry idGrupo, and each must keep its own group.
		assertEquals(grupo + " " + grupoCedido, extras(Servicio.ID_NOTIF_AUTORIZADO).getIntExtra("idGrupo", 0) + " " + extras(Servicio.ID_NOTIF_CONTROL_GRUPO).getIntExtra("idGrupo", 0));
	}

	/** A message sent to nick now is still not fetched a second later: no timer task is left to run. */
	private void nadaSeActualiza(String nick, int otro) throws InterruptedException {
		GestorServidor.enviarMensajePrivado(otro, nick, "hola", "Hola", 0, 0, "10:00", "2025-01-02");
		// The second gives a short-period task time to fire if one were left; esperar then drains
		// any work it started.
		Thread.sleep(1000);
		esperar();
		assertEquals("", fila("SELECT id FROM mensajes"));
	}

	@Test
	public void otroArranqueDejaSoloLaTareaDeLaFrecuenciaGuardada() throws Exception {
		String nick = nick("frecuencia");
		entrar(nick);
		int otro = registrar(nick("otro"), "secreta");
		// With this short period, a task left over from this start would fetch during the
		// one-second sleep.
		Preferencias.setFrecuencia(app(), 300);
		arrancar();
		// The next start reads a one-day period (24*60*60*1000 ms), and its task must replace the
		// earlier one rather than run beside it.
		Preferencias.setFrecuencia(app(), 24 * 60 * 60 * 1000);
		tic();
		nadaSeActualiza(nick, otro);
	}

	@Test
	public void alDetenerseNoVuelveAActualizar() throws Exception {
		String nick = nick("parado");
		entrar(nick);
		int otro = registrar(nick("otro"), "secreta");
		Preferencias.setFrecuencia(app(), 300);
		arrancar();
		// Destroying the service must also stop the short-period task.
		servicio.destroy();
		nadaSeActualiza(nick, otro);
	}
}
