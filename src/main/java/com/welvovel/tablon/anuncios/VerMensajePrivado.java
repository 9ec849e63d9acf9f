/*
 * Shows one private message from the local SQLite store, marks it as seen, and lets the user
 * reply, go home, or block or unblock the other party. onCreate reads the message row and the
 * other user's nick. Depending on the type kept in the state column, it then fetches the ad or
 * private message this one answers from the server on a worker thread and shows it in a side
 * panel. The other user's id, nick, blocked flag and hidden ad id live in fields that worker
 * callbacks fill through runOnUiThread and the buttons read later. Blocking leads to an offer to
 * delete every message that user sent, on the server and locally, after which the inbox opens.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.DialogoCopiarTexto;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class VerMensajePrivado extends Activity {

	
	/**
	 * Opened by abrirBaseDatos and closed at the end of onCreate and after the delete loop, so
	 * every later use must reopen it first.
	 */
	private SQLiteDatabase baseDatos;
	/**
	 * Local id of the shown message, taken from the "idMp" extra; also sent as idOrigen when
	 * replying to a private message.
	 */
	private int idMp = 0;
	/**
	 * The other party: the recipient when the local user sent the message, otherwise the sender;
	 * stays 0 until the row is read. Used for block, unblock, delete and reply.
	 */
	private int idUsuario = 0;
	/**
	 * Stays 0 unless the message answers a hidden ad and the other nick is "admin"; when non-zero
	 * the reply targets that ad instead of this message.
	 */
	private int idAnuncioBloqueado = 0;
	/**
	 * Set only on the UI thread by the block, unblock and server-check callbacks; decides which
	 * action the block button runs.
	 */
	private boolean userBloqueado = false;
	/**
	 * Used in the block and unblock confirmation texts; stays empty if no contact row exists for
	 * the other user.
	 */
	private String nombUsuario = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vermenspriv);
		
		MainActivity.validarActivityUsuario(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		
		// getExtras is used without a null check, so the caller must always pass "idMp".
		idMp = getIntent().getExtras().getInt("idMp");
		if (abrirBaseDatos()) {
			final Cursor c = baseDatos
					.rawQuery("SELECT * FROM mensajes WHERE id=" + idMp, null);
			if (c.moveToFirst()) {

				((TextView) findViewById(R.id.textAsunto)).setText(c
						.getString(4));
				((TextView) findViewById(R.id.textMensaje)).setText(c
						.getString(3));

				final TextView txt = ((TextView) findViewById(R.id.textTituloNick));
				
				// Column 1 compared with the local user id decides the direction: if the local
				// user is the sender the other party is column 2, otherwise column 1.
				if (c.getInt(1) == Preferencias
						.getId(VerMensajePrivado.this)) {

					txt.setText(getString(R.string.enviado_a));
					idUsuario = c.getInt(2);

				} else {

					txt.setText(getString(R.string.recibido_de));
					idUsuario = c.getInt(1);
				}

				final TextView txtNick = ((TextView) findViewById(R.id.textNick));
				// The nick comes from the local contacts table; it is kept final so the ad-fetch
				// thread below can read it.
				final Cursor c2 = baseDatos
						.rawQuery(
								"SELECT nick FROM datoscontacto WHERE idusuario="
										+ idUsuario, null);

				
				final String nick;
				if (c2.moveToFirst()) {

					nick = c2.getString(0);
					nombUsuario = nick;
					txtNick.setText(nick);
				}
				else
					nick = "";

				//el mje tiene un estado (+10 significa ya visto)
				if (c.getInt(6) < 10) {
					// Adding 10 keeps the type digit intact, so state 2 becomes 12 and a later
					// visit skips this update.
					baseDatos.execSQL("UPDATE mensajes SET leido=leido+10 WHERE id="
							+ idMp);
				}
				c2.close();
				
				// Whether or not the cursor reflects the update just made, the loop below yields
				// the same type, e.g. 12 becomes 2 and 2 stays 2.
				int estado = c.getInt(6);
				// Kept apart so the cursor can be closed before the threads and listeners use it.
				final int idAnterior = c.getInt(5);
				
				
				//quitamos los multiplos de 10 para quedarnos con el tipo de mensaje
				while(estado>=10)
					estado = estado - 10;
				
				// Type 0 shows no side panel; 1 and 2 fetch the original on a worker thread; any
				// other value only hides the progress bar.
				if(estado>0)
				{
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					switch (estado) {
					// en respuesta a un anuncio
					case 1:
						new Thread(new Runnable() {
							@Override
							public void run() {
								// A null result leaves the panel hidden and the progress bar
								// visible. The panel text is the ad text followed by "(category /
								// subcategory)".
								final JSONObject obj = GestorServidor.getAnuncio(idAnterior);
								if(obj!=null)
								{
									try {
										final String mens = obj.getString("texto") + " ("+obj.getString("categoria")+" / "+obj.getString("subcategoria")+")";
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// Only a hidden ad ("oculto" equal to 1) switches
													// the reply target or, for a local user named
													// "admin", shows the unhide button. A JSONException
													// here skips both but still fills the panel.
													if(obj.getInt("oculto")==1)
													{
														//se supone q es el admin
														if(nick.equals("admin"))
															idAnuncioBloqueado = idAnterior; //seteo el mensaje como anuncio oculto
														
														if(Preferencias.getUser(VerMensajePrivado.this).equals("admin"))
														{
															findViewById(R.id.botonAdminDesbloquear).setVisibility(View.VISIBLE);
															findViewById(R.id.botonAdminDesbloquear).setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	recuperarAnuncio(idAnterior);
																}
															});
															
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												
												findViewById(R.id.progressBar).setVisibility(View.GONE);
												((TextView) findViewById(R.id.txEnRespuesta)).setText(mens);
												findViewById(R.id.layEnRespuesta).setVisibility(View.VISIBLE);
											}
										});
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
						break;
	
					// en respuesta a un mp
					case 2:
						new Thread(new Runnable() {
							@Override
							public void run() {
								final JSONObject obj = GestorServidor.getMensajePrivado(idAnterior);
								if(obj==null)
									return;
								
								try {
									// Subject and text are joined with ".  " only when the subject
									// is non-empty, e.g. "Hola" and "texto" give "Hola.  texto";
									// an empty subject gives just the text.
									String mens = obj.getString("asunto");
									if(mens.length()!=0)
										mens += ".  ";
									
									mens += obj.getString("texto");
									final String mens2 = mens;
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											findViewById(R.id.progressBar).setVisibility(View.GONE);
											((TextView) findViewById(R.id.txEnRespuesta)).setText(mens2);
											findViewById(R.id.layEnRespuesta).setVisibility(View.VISIBLE);
										}
									});
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).start();
						break;
	
					default:
						findViewById(R.id.progressBar).setVisibility(View.GONE);
					}
				}

			} else {
				Log.e("Error", "No se pudo encontrar el mensaje privado");
				// finish does not stop onCreate; the close calls and the button setup below still
				// run.
				finish();
			}
			c.close();
			baseDatos.close();

			// Runs only when the database opened, after idUsuario has been set from the row.
			verificarEmisorBloqueado();
		}// if abrirbd

		/** Boton hacia responder **/
		((Button) findViewById(R.id.botonResponder))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// hay que saber si es anuncio_bloq_leido o mp
						Intent intent = new Intent(VerMensajePrivado.this,
								FormularioMp.class);

						// idAnuncioBloqueado is filled asynchronously, so a reply pressed before
						// the ad fetch finishes goes out as "mp".
						if (idAnuncioBloqueado != 0) {
							intent.putExtra("idOrigen", idAnuncioBloqueado); // id
																				// del
																				// anuncio
																				// al
																				// q
																				// se
																				// responde
							intent.putExtra("tipo", "anuncio");
						} else {
							intent.putExtra("idOrigen", idMp); // id del mp al q
																// se responde
							intent.putExtra("tipo", "mp");
						}
						intent.putExtra("idDestinatario", idUsuario); // id del otro usuario del mensaje
						// The destination is always idUsuario, the other party worked out in
						// onCreate, whichever origin type is sent.
						startActivity(intent);
						finish();
					}
				});

		/** Boton hacia home **/
		((Button) findViewById(R.id.botonHome))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(VerMensajePrivado.this, MenuPrincipal.class));
						finish();
					}
				});

		/** Boton bloquear usuario **/
		((Button) findViewById(R.id.botonBloquear))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!userBloqueado)
							bloquearUsuario();
						else
							desbloquearUsuario();
					}
				});
		
		// textMensaje is an EditText made read-only by clearing its key listener below; the window
		// flag and hideSoftInputFromWindow keep the keyboard from showing.
		final EditText editText = (EditText) findViewById(R.id.textMensaje);

		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		// Before Honeycomb only the cursor is made visible. From Honeycomb on, a long press opens
		// DialogoCopiarTexto with the full text, and returning true consumes the press.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			editText.setCursorVisible(true);
		} else {
			editText.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					DialogoCopiarTexto.abrirDialogo(
							VerMensajePrivado.this,
							editText.getText().toString());
					return true;
				}
			});
		}
		editText.setKeyListener(null);
		
		
		//publicidad
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.setVerticalGravity(Gravity.BOTTOM);
		adView.setHorizontalGravity(Gravity.RIGHT);
		adView.loadAd(new AdRequest());

	}// onCreate
	
	/**
	 * After confirmation, calls the server on a worker thread with the other user's id and the
	 * local id. Once the call returns, the toast is shown and the button image and flag are reset
	 * on the UI thread.
	 */
	protected void desbloquearUsuario() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.mens_desbloquear_usuario, nombUsuario));
		dialog.setPositiveButton(getString(R.string.si),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						final ProgressDialog pDialog = ProgressDialog.show(
								VerMensajePrivado.this, null,
								getString(R.string.espere));
						new Thread(new Runnable() {
							@Override
							public void run() {
								GestorServidor
										.desbloquearUsuario(
												idUsuario,
												Preferencias.getId(VerMensajePrivado.this));

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pDialog.dismiss();
										Toast.makeText(
												VerMensajePrivado.this,
												getString(R.string.usuario_desbloqueado),
												Toast.LENGTH_LONG).show();
										((Button) findViewById(R.id.botonBloquear))
												.setBackgroundResource(R.drawable.btbloquear);
										userBloqueado = false;
									}
								});
							}
						}).start();
					}
				});
		dialog.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		dialog.create().show();
	}

	private void bloquearUsuario() {
		// Id 25 is turned away with a toast before any confirmation dialog or server call.
		if (idUsuario == 25) {//este usuario no se puede bloquear
			Toast.makeText(this, getString(R.string.prohibido_bloquear_usuario),
					Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.mens_bloquear_usuario, nombUsuario));
			dialog.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							final ProgressDialog pDialog = ProgressDialog.show(
									VerMensajePrivado.this, null,
									getString(R.string.espere));
							new Thread(new Runnable() {
								@Override
								public void run() {
									// When the call returns, the button shows the blocked image,
									// the flag is set, and the delete-messages offer follows, all
									// on the UI thread.
									GestorServidor
											.bloquearUsuario(
													idUsuario,
													Preferencias.getId(VerMensajePrivado.this));
	
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pDialog.dismiss();
											((Button) findViewById(R.id.botonBloquear))
													.setBackgroundResource(R.drawable.btbloqueado);
											userBloqueado = true;
											dialogoEliminarMensajes();
										}
									});
								}
							}).start();
						}
					});
			dialog.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog.create().show();
		}
	}

	/**
	 * Offers to delete the blocked user's messages. On confirm, it reopens the database on a
	 * worker thread because onCreate already closed it.
	 */
	private void dialogoEliminarMensajes() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(VerMensajePrivado.this);
		dialog.setMessage(getString(R.string.usuario_bloqueado) +". "+getString(R.string.mens_borrar_mps));
		dialog.setPositiveButton(getString(R.string.si),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						final ProgressDialog pDialog = ProgressDialog.show(
								VerMensajePrivado.this, null,
								getString(R.string.eliminando_mps));
						new Thread(new Runnable() {
							@Override
							public void run() {
						
								if(abrirBaseDatos())
								{
									int idUsLocal = Preferencias.getId(VerMensajePrivado.this);
									// Only messages whose sender is the blocked user are selected.
									// Each is deleted on the server one by one with the local user
									// id, then all are removed locally in one statement; with no
									// rows nothing is sent or deleted.
									Cursor cur = baseDatos.rawQuery("SELECT id FROM mensajes WHERE idemisor="+idUsuario, null);
									if(cur.moveToFirst())
									{
										do
										{
											//eliminamos el mensaje en el servidor
											GestorServidor.eliminarMp(cur.getInt(0), idUsLocal);
										}
										while(cur.moveToNext());
										//eliminamos todos los mensajes recibidos del usuario en el celular
										baseDatos.execSQL("DELETE FROM mensajes WHERE idemisor="+idUsuario);
									}
									cur.close();
									baseDatos.close();
								}
	
								// Runs even if the database could not be opened, so the inbox
								// always opens after this dialog is confirmed.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pDialog.dismiss();
										Toast.makeText(
												VerMensajePrivado.this,
												getString(R.string.mensajes_eliminados),
												Toast.LENGTH_SHORT).show();
										startActivity(new Intent(VerMensajePrivado.this,BuzonMensPriv.class));
										finish();
									}
								});
							}
						}).start();
					}
				});
		dialog.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		dialog.create().show();
	}

	/**
	 * Asks the server on a worker thread. Only a blocked result changes the UI, so otherwise the
	 * button keeps its default image and userBloqueado stays false.
	 */
	private void verificarEmisorBloqueado() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (GestorServidor.isBloqueado(idUsuario,
						Preferencias.getId(VerMensajePrivado.this))) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e("usuario bloqueado", "usuario bloqueado");
							((Button) findViewById(R.id.botonBloquear))
									.setBackgroundResource(R.drawable.btbloqueado);
							userBloqueado = true;
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Reached only from the admin's unhide button for a hidden ad. On confirm, it authorises the
	 * ad on the server on a worker thread and hides the button once the call returns.
	 */
	private void recuperarAnuncio(final int idAnuncio)
	{
		AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
		dialogo.setMessage(getString(R.string.confirmacion_recuperar_anuncio));
		dialogo.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog pDialog = ProgressDialog.show(VerMensajePrivado.this, null, getString(R.string.espere));
				new Thread(new Runnable() {
					@Override
					public void run() {
						// mandamos a autorizar el anuncio
						GestorServidor.autorizarAnuncio(idAnuncio);
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pDialog.dismiss();
								findViewById(R.id.botonAdminDesbloquear).setVisibility(View.GONE);
							}
						});
					}
				}).start();
			}
		});
		dialogo.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialogo.create().show();
	}
	
	/**
	 * Builds a new helper on every call for database "DBTablon" version 1 and stores the writable
	 * handle in the shared field; returns whether that handle is non-null.
	 */
	private boolean abrirBaseDatos() {
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this, "DBTablon",
				null, 1);

		baseDatos = baseDatosHelper.getWritableDatabase();
		return (baseDatos != null);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(VerMensajePrivado.this, BuzonMensPriv.class));
		finish();
	}

}// Clase
