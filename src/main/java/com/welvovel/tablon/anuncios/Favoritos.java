/*
 * Shows the user's saved favourite ads from a local SQLite database and lets the user filter and
 * search that list. On start, when online, a worker thread downloads the user's own ads from the
 * server and inserts the missing ones into the favoritos table, then rebuilds the list on the UI
 * thread. Filtering by category and subcategory and searching by text, city and province share the
 * fields categ, subCateg, busqueda, ciudad and provincia, which listarMensajes resets so that a
 * restore clears every criterion. On the UI thread each database access opens a fresh connection
 * into the shared baseDatos field through abrirBaseDatos and closes it before returning, so
 * helpers that open their own connection must run before a caller opens one.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.AdaptadorMensajes;
import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.Mensaje;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favoritos extends Activity {

	/**
	 * Connection reassigned by every abrirBaseDatos call; whoever opens it closes it again, and
	 * worker threads use connections of their own instead.
	 */
	private SQLiteDatabase baseDatos;
	/**
	 * Current search text; null means no text search is active, which makes the filter dialog run
	 * a plain category query instead of filtrarBuscar.
	 */
	private String busqueda = null;
	/**
	 * City and province search texts, wrapped in % for LIKE; an empty string becomes %%, which
	 * matches any non-null value.
	 */
	private String ciudad = "";
	private String provincia = "";
	/**
	 * Flipped by the favourites button each time it hides or shows layoutEstrellas.
	 */
	private boolean visible = true;
	/**
	 * Holds the dialog opened last by the filter or search dialog; the buttons of both dialogs
	 * dismiss whatever this field holds.
	 */
	private AlertDialog alertDialog;
	/**
	 * Selected category and subcategory ids; 0 means that level is not restricted.
	 */
	private int categ = 0;
	private int subCateg = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoritos);
		
		// Setting this flag alone makes the window act as if it needs no input method, so the
		// window may lie over the soft keyboard.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
		        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); 

		//ocultamos la barra de los títulos.
		findViewById(R.id.layoutTitulo).setVisibility(View.GONE);

		// Offline, only a notice is shown and the list still comes from the local table; online,
		// the download thread redraws the list itself when it finishes.
		if (!Preferencias.getOnline(this)) {
			Toast.makeText(this,
					getString(R.string.mensaje_sin_conexion),
					Toast.LENGTH_LONG).show();
		} else {
			descargarAnunciosPropios();
		}
		// Runs at once on local data, so the screen is filled before the download thread finishes
		// and calls listarMensajes again.
		listarMensajes();

		((Button) findViewById(R.id.botonFiltrar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						abrirDialogoFiltrar();
					}
				});

		((Button) findViewById(R.id.botonBuscar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						abrirDialogoBusqueda();
					}
				});

		((Button) findViewById(R.id.botonRestaurar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// listarMensajes reloads the full list and resets every filter and search
						// field, and then this button and the title bar are hidden again.
						listarMensajes();
						v.setVisibility(View.GONE);
						findViewById(R.id.layoutTitulo)
								.setVisibility(View.GONE);
						((TextView) findViewById(R.id.textoTitulo))
								.setText(getString(R.string.tituloPorDefectoLista));
					}
				});

		// pulsar el boton home lleva a la pantalla principal.
		((Button) findViewById(R.id.botonHome))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Home needs a connection; offline it offers the reconnect dialog instead
						// of leaving.
						if (Preferencias.getOnline(Favoritos.this)) {
							startActivity(new Intent(Favoritos.this,
									MenuPrincipal.class));
							finish();
						} else {
							mostrarDialogoConexion();
						}
					}
				});

		((Button) findViewById(R.id.botonActualizar))
				.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						// Reloads the user's own ads; ads already stored locally keep their stored
						// values.
						descargarAnunciosPropios();

					}
				});

		((Button) findViewById(R.id.botonFavoritos))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (visible) {
							findViewById(R.id.layoutEstrellas).setVisibility(
									View.GONE);
							visible = false;
						} else {
							findViewById(R.id.layoutEstrellas).setVisibility(
									View.VISIBLE);
							visible = true;
						}
					}

				});

		((Button) findViewById(R.id.botonMp))
				.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						if (Preferencias.getOnline(Favoritos.this)) {
							Intent intent = new Intent(Favoritos.this,
									BuzonMensPriv.class);
							// Tells the mailbox screen that it was opened from this one.
							intent.putExtra("llamador", "fav");
							startActivity(intent);
							finish();
						} else {
							mostrarDialogoConexion();
						}
					}
				});

		// iniciamos la publicidad.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.setVerticalGravity(Gravity.BOTTOM);
		adView.setHorizontalGravity(Gravity.RIGHT);
		// Iniciamos una solicitud para publicidad genérica
		adView.loadAd(new AdRequest());

	}

	/**
	 * Offered when an action needs a connection: retry restarts from MainActivity and closes this
	 * screen, while close only dismisses the dialog.
	 */
	private void mostrarDialogoConexion() {

		AlertDialog.Builder build = new AlertDialog.Builder(Favoritos.this);
		build
				.setMessage(getString(R.string.mens_sin_conexion_fav));
		build.setPositiveButton(getString(R.string.reintentar),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(Favoritos.this,
								MainActivity.class));
						finish();
					}
				});
		build.setNegativeButton(getString(R.string.cerrar),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = build.create();
		alert.show();
	}

	/**
	 * For an ad whose owner id equals the stored user id, offers to edit it or delete it on the
	 * server; for an ad of anyone else, only offers to remove it from the local favourites.
	 * Example: with stored id 7, idUsuario 7 gives the two-item menu and idUsuario 9 gives the
	 * yes/no removal dialog.
	 */
	private void accionSobreAnuncio(final int idAnuncio, final int idUsuario) {

		if (idUsuario == Preferencias.getId(this)) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			final CharSequence[] items = { getString(R.string.editar_anuncio),
					getString(R.string.eliminar_anuncio) };

			build.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// Item 0 opens the editor with the ad id and closes this screen; item 1 asks
					// for confirmation before deleting.
					if (which == 0) {
						Intent intent = new Intent(Favoritos.this,
								AltaMensaje.class);
						intent.putExtra("idAnuncio", idAnuncio);
						dialog.dismiss();
						startActivity(intent);
						finish();
					} else {
						dialog.dismiss();
						AlertDialog.Builder build = new AlertDialog.Builder(
								Favoritos.this);
						build
								.setMessage(getString(R.string.confirmacion_eliminar_anuncio_propio));
						build.setPositiveButton(getString(R.string.si),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The progress dialog is indeterminate and can't be
										// cancelled; it is dismissed by the UI-thread callback of
										// eliminarAnuncioPropio whether or not the server delete
										// worked.
										final ProgressDialog pD = ProgressDialog
												.show(
														Favoritos.this,
														getString(R.string.espere),
														getString(R.string.eliminando),
														true, false);
										eliminarAnuncioPropio(idAnuncio, pD);
									}
								});
						build.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						build.create().show();
					}
				}
			});
			build.create().show();

		} else {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage(getString(R.string.eliminar_favorito));
			build.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Removes only the local favourite row and redraws; the server is not
							// contacted for ads of other users.
							if (abrirBaseDatos()) {
								baseDatos
										.execSQL("DELETE FROM favoritos WHERE id="
												+ idAnuncio);
								baseDatos.close();
								listarMensajes();
							}
						}
					});
			build.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			build.create().show();
		}
	}

	private void eliminarAnuncioPropio(final int idAnuncio,
			final ProgressDialog pD) {

		// The server delete and the local delete run off the main thread. The local row is removed
		// only when the server deleted the ad, and the list is then refreshed on the UI thread.
		Thread tr = new Thread(new Runnable() {
			public void run() {
				final boolean eliminado = GestorServidor.eliminarAnuncioPropio(idAnuncio);
				if (eliminado) {
					// A database of its own: listarMensajes, on the UI thread, reopens and closes baseDatos.
					SQLiteDatabase baseDatos = new BaseDatosLocal(Favoritos.this, "DBTablon", null, 1).getWritableDatabase();
					if (baseDatos != null) {
						baseDatos.execSQL("DELETE FROM favoritos WHERE id="
								+ idAnuncio);
						baseDatos.close();
					}
				}

				// Runs on both outcomes, so the progress dialog always closes; after a failure the
				// list is unchanged and an error toast follows.
				runOnUiThread(new Runnable() {
					public void run() {
						listarMensajes();
						pD.dismiss();
						if (!eliminado) {
							Toast.makeText(Favoritos.this, getString(R.string.error_servidor), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		tr.start();
	}

	/**
	 * Shows the progress bar, then fetches the user's ads on a worker thread and adds the ones not
	 * yet stored locally. Example: the server returns ids 5 and 8 while 5 is already stored, so
	 * only 8 is inserted.
	 */
	private void descargarAnunciosPropios() {

		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		Thread tr = new Thread(new Runnable() {
			public void run() {

				JSONArray datos = GestorServidor.getAnunciosUsuario(Preferencias
						.getId(Favoritos.this));
				// A null or empty reply skips the database, but the bar is still hidden and the
				// list redrawn below.
				if (datos != null && datos.length() > 0) {
					// A database of its own: listarMensajes, on the UI thread, reopens and closes baseDatos.
					SQLiteDatabase baseDatos = new BaseDatosLocal(Favoritos.this, "DBTablon", null, 1).getWritableDatabase();
					if (baseDatos != null) {
						// importamos los datos a la base de datos.
						for (int i = 0; i < datos.length(); i++) {
							Cursor c = null;
							try {
								JSONObject json = datos.getJSONObject(i);
								c = baseDatos
										.rawQuery(
												"SELECT id FROM favoritos WHERE id="
														+ json.getInt("id"),
												null);
								// Inserts only when no row has this id; rows that already exist
								// are not updated.
								if (!c.moveToNext()) {
									ContentValues nuevoRegistro = new ContentValues();
									nuevoRegistro.put("id", json.getInt("id"));
									nuevoRegistro.put("precio", json
											.getString("precio"));
									nuevoRegistro.put("texto", json
											.getString("texto"));
									nuevoRegistro.put("mostrardatos", json
											.getInt("mostrardatos"));
									nuevoRegistro.put("idusuario", json
											.getInt("idusuario"));
									nuevoRegistro.put("fecha", json
											.getString("fecha"));
									nuevoRegistro.put("nombreusuario", json
											.getString("nombreusuario"));
									// The server keys categoria, subcategoria and tipo map to the
									// local columns idcategoria, idsubcategoria and tipogrupo.
									nuevoRegistro.put("idcategoria", json
											.getInt("categoria"));
									nuevoRegistro.put("idsubcategoria", json
											.getInt("subcategoria"));
									nuevoRegistro.put("ciudad", json
											.getString("ciudad"));
									nuevoRegistro.put("provincia", json
											.getString("provincia"));
									nuevoRegistro.put("idgrupo", json
											.getInt("idgrupo"));
									nuevoRegistro.put("tipogrupo", json
											.getInt("tipo"));

									baseDatos.insert("favoritos", null,
											nuevoRegistro);

									nuevoRegistro.clear();
								}
								c.close();

							} catch (JSONException e1) {
								// A malformed element or a missing key skips only that ad; the
								// cursor is closed when the query ran before the failure, and the
								// loop goes on with the next element.
								if (c != null)
									c.close();
								e1.printStackTrace();
							}
						}// fin for.
						baseDatos.close();
					}
				}// fin if datos<>null

				// Runs after every download, failed or empty ones too, so the progress bar never
				// stays visible.
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						listarMensajes();
					}
				});
			}
		});
		tr.start();

	}

	/**
	 * Rebuilds the full favourites list from the local table, newest id first, then clears every
	 * filter and search field.
	 */
	public void listarMensajes() {

			// Built before abrirBaseDatos because getCategorias and getSubCategorias open and
			// close baseDatos themselves; called after the open, they would close the connection
			// that this method is reading.
			ArrayAdapter<Categoria> categs = new ArrayAdapter<Categoria>(this,
					android.R.layout.simple_spinner_item, getCategorias());
			ArrayAdapter<Categoria> subCategs = new ArrayAdapter<Categoria>(this,
					android.R.layout.simple_spinner_item, getSubCategorias());
			// A favourite with no subcategory has id 0, the blank entry of the filter dialog.
			subCategs.add(new Categoria(0, getString(R.string.espacio)));

			if (abrirBaseDatos()) {
				Cursor cur = baseDatos.rawQuery(
						"SELECT * FROM favoritos ORDER BY id desc", null);
				if (cur.moveToFirst()) {
			
					// guardamos todos los datos de la tabla en Mensaje[].
					Mensaje[] mens = new Mensaje[cur.getCount()];
					int i = 0;
					do {
						// Category and subcategory names come from looking up the row's ids in the
						// two adapters with Categoria objects that carry only the id.
						mens[i] = new Mensaje(cur.getInt(0), cur.getInt(6),
								cur.getInt(5), cur.getString(3),
								cur.getString(4), cur.getString(7), categs.getItem(categs.getPosition(new Categoria(cur.getInt(1), ""))).getNombre(),subCategs.getItem(subCategs.getPosition(new Categoria(cur.getInt(2), ""))).getNombre(), "spa",
								cur.getString(8), cur.getString(9),
								cur.getString(10), cur.getInt(11), cur.getInt(12));
						i++;
					} while (cur.moveToNext());
				cur.close();

				// cargamos en un array la lista de id que estan en la base de
				// datos "favoritos".
					int[] idFav = null;

				// Ids of every favourite, collected apart from the messages and passed with them
				// to AdaptadorMensajes.
				Cursor c = baseDatos.rawQuery(
						"SELECT id FROM favoritos", null);

					if (c.moveToFirst()) {
					idFav = new int[c.getCount()];

						do {
						// The cursor position, starting at 0, serves as the array index.
						idFav[c.getPosition()] = c.getInt(0);
							
					} while (c.moveToNext());
					}
					c.close();
				
					AdaptadorMensajes adap = new AdaptadorMensajes(this, mens,idFav);
					((AdapterView) findViewById(R.id.listaFavoritos)).setAdapter(adap);
					
				} else {
					// An empty table leaves no rows from an earlier load on screen.
					cur.close();
					((AdapterView) findViewById(R.id.listaFavoritos)).setAdapter(null);
				}
				baseDatos.close();
		}

		// The reset runs even when the database could not be opened, so after any reload no filter
		// or search is active.
		busqueda = null;
		ciudad = "";
		provincia = "";
		categ = 0;
		subCateg = 0;
	}

	/**
	 * Opens the category filter; both spinners start with an id-0 entry, all categories and a
	 * blank subcategory, and 0 means no restriction at that level.
	 */
	private void abrirDialogoFiltrar() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialogofiltrar,
				(ViewGroup) findViewById(R.id.layout1));

		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		categs.add(new Categoria(0, getString(R.string.todas)));
		categs.addAll(getCategorias());
		ArrayList<Categoria> subCategs = new ArrayList<Categoria>();
		subCategs.add(new Categoria(0, getString(R.string.espacio)));
		subCategs.addAll(getSubCategorias());

		ArrayAdapter<Categoria> adapter = new ArrayAdapter<Categoria>(this,
				android.R.layout.simple_spinner_item, categs);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) layout.findViewById(R.id.spinnerCateg)).setAdapter(adapter);
		ArrayAdapter<Categoria> adapter2 = new ArrayAdapter<Categoria>(this,
				android.R.layout.simple_spinner_item, subCategs);
		adapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) layout.findViewById(R.id.spinnerSubcateg))
				.setAdapter(adapter2);

		((Button) layout.findViewById(R.id.botonAceptar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// obtenemos la categoria seleccionada.
						Categoria ct = (Categoria) ((Spinner) layout
								.findViewById(R.id.spinnerCateg))
								.getSelectedItem();
						// obtenemos la subcategoria seleccionada.
						Categoria subCt = (Categoria) ((Spinner) layout
								.findViewById(R.id.spinnerSubcateg))
								.getSelectedItem();

						// guardamos las seleccionadas.
						categ = ct.getId();
						subCateg = subCt.getId();

						// cargamos en la parte superior el nombre de las
						// seleccionadas.
						((TextView) findViewById(R.id.textoTitulo))
								.setText(ct.getNombre());
						// The title shows the category name, plus " / " and the subcategory name
						// when a subcategory is chosen, for example Motor / Motos.
						if (subCateg != 0) {
							((TextView) findViewById(R.id.textoTitulo))
									.append(" / " + subCt.getNombre());
						}

						// mostramos el boton para restaurar la lista y
						// visualizamos en pantalla la barra superior.
						findViewById(R.id.botonRestaurar)
								.setVisibility(View.VISIBLE);
						findViewById(R.id.layoutTitulo)
								.setVisibility(View.VISIBLE);

						// With no active search, one of four queries is chosen by which ids are 0;
						// with a search, filtrarBuscar applies the ids and the texts together and
						// the search text is appended to the title.
						if (busqueda == null) {
							
							// realizamos la consulta SQL.
							AdaptadorMensajes adap = null;
							if (abrirBaseDatos()) {
								Cursor cur;
								// Example: categ 3 and subCateg 0 take the second branch, WHERE
								// f.idcategoria=3.
								if (subCateg == 0) {
									if (categ == 0) {
										cur = baseDatos
												.rawQuery(
														"SELECT f.*,c.nombre,sc.nombre FROM favoritos f INNER JOIN categorias c ON c.id=f.idcategoria "
																+ "INNER JOIN subcategorias sc ON sc.id=f.idsubcategoria "
																+ "ORDER BY f.id desc",
														null);
									} else {
										cur = baseDatos
												.rawQuery(
														"SELECT f.*,c.nombre,sc.nombre FROM favoritos f INNER JOIN categorias c ON c.id=f.idcategoria "
																+ "INNER JOIN subcategorias sc ON sc.id=f.idsubcategoria WHERE "
																+ "f.idcategoria="
																+ categ
																+ " ORDER BY f.id desc",
														null);
									}
								} else {
									if (categ == 0) {
										cur = baseDatos
												.rawQuery(
														"SELECT f.*,c.nombre,sc.nombre FROM favoritos f INNER JOIN categorias c ON c.id=f.idcategoria "
																+ "INNER JOIN subcategorias sc ON sc.id=f.idsubcategoria WHERE "
																+ "f.idsubcategoria="
																+ subCateg
																+ " ORDER BY f.id desc",
														null);
									} else {
										cur = baseDatos
												.rawQuery(
														"SELECT f.*,c.nombre,sc.nombre FROM favoritos f INNER JOIN categorias c ON c.id=f.idcategoria "
																+ "INNER JOIN subcategorias sc ON sc.id=f.idsubcategoria WHERE "
																+ "f.idcategoria="
																+ categ
																+ " and f.idsubcategoria="
																+ subCateg
																+ " ORDER BY f.id desc",
														null);
									}
								}
								// An empty result leaves adap null, so the list below is cleared.
								if (cur.moveToFirst()) {

									// guardamos todos los datos de la tabla en
									// Mensaje[].
									Mensaje[] mens = new Mensaje[cur.getCount()];
									int i = 0;
									do {
										// Indices 13 and 14 are the category and subcategory names
										// that the query joins after f.*.
										mens[i] = new Mensaje(cur.getInt(0),
												cur.getInt(6), cur.getInt(5),
												cur.getString(3),
												cur.getString(4),
												cur.getString(7), cur.getString(13), cur.getString(14), "spa",
												cur.getString(8), cur
														.getString(9), cur
														.getString(10), cur
														.getInt(11), cur
														.getInt(12));
										i++;
									} while (cur.moveToNext());
									cur.close();
									// Closed here, as the reopen below reassigns baseDatos.
									baseDatos.close();

									// cargamos en un array la lista de id que
									// estan en la base de datos "favoritos".
									int[] idFav = null;

									if (abrirBaseDatos()) {
										// Both closes below act on this new instance.
										Cursor c = baseDatos.rawQuery(
												"SELECT id FROM favoritos",
												null);

										if (c.moveToFirst()) {
											idFav = new int[c.getCount()];

											do {
												idFav[c.getPosition()] = c
														.getInt(0);

											} while (c.moveToNext());
										}
										baseDatos.close();
										c.close();
									}
									adap = new AdaptadorMensajes(
											Favoritos.this, mens, idFav);

								} else {
									cur.close();
								}
								((AdapterView) findViewById(R.id.listaFavoritos))
										.setAdapter(adap);
								baseDatos.close();
							}
						} else {
							filtrarBuscar();
							((TextView) findViewById(R.id.textoTitulo))
									.append(": " + busqueda);
						}

						alertDialog.dismiss();
					}

				});
		((Button) layout.findViewById(R.id.botonCancelar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						alertDialog.dismiss();
					}
				});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		alertDialog = builder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);
		alertDialog.show();

	}

	/**
	 * Runs the combined filter: the category and subcategory ids go into the SQL when non-zero,
	 * while the three texts are bound as LIKE parameters wrapped in %, so each one matches
	 * anywhere in its column.
	 */
	private void filtrarBuscar() {

		// realizamos la consulta SQL.
		AdaptadorMensajes adap = null;
		if (abrirBaseDatos()) {
			Cursor cur;
			// los textos de busqueda van como parametros de la consulta.
			String[] args = new String[] { "%" + busqueda + "%",
					"%" + ciudad + "%", "%" + provincia + "%" };

			// Example: categ 3, subCateg 0 and busqueda coche give WHERE f.idcategoria=3 and
			// f.texto like %coche%, with city and province bound as %%, which match any non-null
			// value.
			if (subCateg == 0) {
				cur = baseDatos.rawQuery(
						"SELECT f.*,c.nombre,sc.nombre FROM favoritos f INNER JOIN categorias c ON c.id=f.idcategoria "
								+ "INNER JOIN subcategorias sc ON sc.id=f.idsubcategoria WHERE "
								+ (categ == 0 ? "" : "f.idcategoria=" + categ + " and ")
								+ "f.texto like ?"
								+ " and f.ciudad like ?"
								+ " and f.provincia like ?"
								+ " ORDER BY f.id desc", args);
			} else {
				cur = baseDatos.rawQuery(
						"SELECT f.*,c.nombre,sc.nombre FROM favoritos f INNER JOIN categorias c ON c.id=f.idcategoria "
								+ "INNER JOIN subcategorias sc ON sc.id=f.idsubcategoria WHERE "
								+ (categ == 0 ? "" : "f.idcategoria=" + categ + " and ")
								+ "f.idsubcategoria="
								+ subCateg
								+ " and f.texto like ?"
								+ "  and f.ciudad like ?"
								+ " and f.provincia like ?"
								+ " ORDER BY f.id desc", args);
			}

			if (cur.moveToFirst()) {

				// guardamos todos los datos de la tabla en Mensaje[].
				Mensaje[] mens = new Mensaje[cur.getCount()];
				int i = 0;
				do {
					mens[i] = new Mensaje(cur.getInt(0), cur.getInt(6), cur
							.getInt(5), cur.getString(3), cur.getString(4), cur
							.getString(7), cur.getString(13), cur.getString(14), "spa",
							cur.getString(8), cur.getString(9), cur
									.getString(10), cur.getInt(11), cur
									.getInt(12));
					i++;
				} while (cur.moveToNext());
				cur.close();

				// cargamos en un array la lista de id que estan en la base de
				// datos "favoritos".
				int[] idFav = null;

				// The ids of all favourites go to the adapter, not only those of the matched rows.
				Cursor c = baseDatos.rawQuery("SELECT id FROM favoritos", null);

				if (c.moveToFirst()) {
					idFav = new int[c.getCount()];

					do {
						idFav[c.getPosition()] = c.getInt(0);

					} while (c.moveToNext());
				}
				c.close();
				adap = new AdaptadorMensajes(this, mens, idFav);

			} else {
				cur.close();
			}

			baseDatos.close();
		}
		((AdapterView) findViewById(R.id.listaFavoritos)).setAdapter(adap);
	}

	/**
	 * In the search dialog, Accept stores the three texts in the fields before searching, so later
	 * filter choices reuse them until listarMensajes clears them.
	 */
	private void abrirDialogoBusqueda() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialogobuscar,
				(ViewGroup) findViewById(R.id.layout1));

		((Button) layout.findViewById(R.id.botonCancelar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// The keyboard is hidden with the edit field's window token before the
						// dialog is dismissed.
						InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						in
								.hideSoftInputFromWindow(
										((EditText) layout
												.findViewById(R.id.editBusqueda))
												.getWindowToken(), 0);
						alertDialog.dismiss();

					}
				});

		((Button) layout.findViewById(R.id.botonAceptar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						in
								.hideSoftInputFromWindow(
										((EditText) layout
												.findViewById(R.id.editBusqueda))
												.getWindowToken(), 0);
						busqueda = ((EditText) layout
								.findViewById(R.id.editBusqueda)).getText()
								.toString();
						ciudad = ((EditText) layout
								.findViewById(R.id.editCiudad)).getText()
								.toString();
						provincia = ((EditText) layout
								.findViewById(R.id.editProvincia)).getText()
								.toString();
						alertDialog.dismiss();
						// Runs after dismiss; the query reads the fields that were just set.
						buscarMensaje(busqueda, ciudad, provincia);

					}

				});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		alertDialog = builder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);
		alertDialog.show();

	}

	/**
	 * With no category chosen, searches all favourites and sets the title to the text; otherwise
	 * it keeps the category title, replaces any earlier search suffix and lets filtrarBuscar
	 * combine the category with the texts.
	 */
	private void buscarMensaje(String busq, String ciudad, String provincia) {

		if (categ == 0) {

			// cargamos el texto buscado en la parte superior.
			((TextView) findViewById(R.id.textoTitulo)).setText(busq);

			// realizamos la consulta SQL.
			AdaptadorMensajes adap = null;
			if (abrirBaseDatos()) {
				// The text parameter comes from the busqueda field, which the search dialog set to
				// the same value it passed as busq.
				Cursor cur = baseDatos
						.rawQuery(
								"SELECT f.*,c.nombre,sc.nombre FROM favoritos f INNER JOIN categorias c ON c.id=f.idcategoria "
										+ "INNER JOIN subcategorias sc ON sc.id=f.idsubcategoria WHERE "
										+ "f.texto like ? and " +
										"f.ciudad like ? and " +
										"f.provincia like ? ORDER BY f.id desc" ,
								new String[] { "%" + busqueda + "%",
										"%" + ciudad + "%",
										"%" + provincia + "%" });
				if (cur.moveToFirst()) {

					// guardamos todos los datos de la tabla en Mensaje[].
					Mensaje[] mens = new Mensaje[cur.getCount()];
					int i = 0;
					do {
						mens[i] = new Mensaje(cur.getInt(0), cur.getInt(6), cur
								.getInt(5), cur.getString(3), cur.getString(4),
								cur.getString(7), cur.getString(13), cur.getString(14), "spa",
								cur.getString(8), cur.getString(9), cur
										.getString(10), cur.getInt(11), cur
										.getInt(12));

						i++;
					} while (cur.moveToNext());
					cur.close();

					// cargamos en un array la lista de id que estan en la base
					// de datos "favoritos".
					int[] idFav = null;

					Cursor c = baseDatos.rawQuery(
							"SELECT id FROM favoritos", null);

					if (c.moveToFirst()) {
						idFav = new int[c.getCount()];

						do {
							idFav[c.getPosition()] = c.getInt(0);
						} while (c.moveToNext());
					}
					c.close();

					adap = new AdaptadorMensajes(this, mens, idFav);

				} else {
					cur.close();
				}
				baseDatos.close();
			}
			((AdapterView) findViewById(R.id.listaFavoritos)).setAdapter(adap);
		} else {

			// recuperamos la cadena del textview
			String titulo = ((TextView) findViewById(R.id.textoTitulo))
					.getText().toString();

			// localizamos el caracter ":"
			int index = titulo.indexOf(":");

			// si fue encontrado, tomamos el texto que hay antes de los dos
			// puntos.
			if (index != -1) {
				((TextView) findViewById(R.id.textoTitulo)).setText(titulo
						.substring(0, index));
			}

			((TextView) findViewById(R.id.textoTitulo)).append(": " + busqueda);
			// By here the title has been cut at the first colon and the new text appended; for
			// example Motor: coche with the new search moto becomes Motor, then Motor: moto.
			filtrarBuscar();
		}

		// Both paths show the restore button and the title bar, so the search can be undone.
		findViewById(R.id.botonRestaurar).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutTitulo).setVisibility(View.VISIBLE);

	}

	/**
	 * Each call builds a new helper for DBTablon version 1 and replaces baseDatos; the caller must
	 * close it, and the result is false only when no database was obtained.
	 */
	private boolean abrirBaseDatos() {
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this, "DBTablon",
				null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return (baseDatos != null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 2 and 3 are the ones onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.cerrar_sesion));
		menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.salir));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			AlertDialog.Builder build2 = new AlertDialog.Builder(this);
			build2.setTitle(getString(R.string.cerrarsesiontit));
			build2.setMessage(getString(R.string.cerrarsesionmens));
			build2.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// borramos los datos del usuario en las
							// preferencias.
							Preferencias.cerrarSesion(Favoritos.this);

							// Logging out clears the user's preferences and empties the local
							// favoritos, datoscontacto and mensajes tables before closing the
							// screen.
							if (abrirBaseDatos()) {
								baseDatos.execSQL("DELETE FROM favoritos");
								baseDatos.execSQL("DELETE FROM datoscontacto");
								baseDatos.execSQL("DELETE FROM mensajes");
								baseDatos.close();
							}

							dialog.dismiss();
							finish();
						}
					});
			build2.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			build2.create().show();
			break;
		case 3:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage(getString(R.string.confirmacion_salir));
			build.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			build.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			build.create().show();

			break;
		}

		// Reports every item as handled, ids other than 2 and 3 included.
		return true;
	}

	@Override
	public void onBackPressed() {
		// Online, back goes to the main menu and closes this screen; offline it falls back to the
		// default back behaviour.
		if (Preferencias.getOnline(this)) {
			startActivity(new Intent(this, MenuPrincipal.class));
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onSearchRequested() {

		// The device search key opens the same dialog as the search button; returning true reports
		// the request as handled.
		abrirDialogoBusqueda();

		return true;
	}

	/**
	 * Reads every category, ordered by name, into id and name pairs, opening and closing its own
	 * connection; returns an empty list when the table is empty or the database could not be
	 * opened.
	 */
	private ArrayList<Categoria> getCategorias() {

		ArrayList<Categoria> categs = new ArrayList<Categoria>();

		if (abrirBaseDatos()) {
			Cursor cur = baseDatos.rawQuery(
					"SELECT * FROM categorias ORDER BY nombre", null);
			if (cur.moveToFirst()) {
				do {
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return categs;
	}

	/**
	 * Same as getCategorias but for the subcategorias table; the blank id-0 entry is added by the
	 * callers.
	 */
	private ArrayList<Categoria> getSubCategorias() {

		ArrayList<Categoria> categs = new ArrayList<Categoria>();

		if (abrirBaseDatos()) {
			Cursor cur = baseDatos.rawQuery(
					"SELECT * FROM subcategorias ORDER BY nombre", null);
			if (cur.moveToFirst()) {
				do {
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return categs;
	}

}
