package com.welvovel.tablon.anuncios.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.AltaMensaje;
import com.welvovel.tablon.anuncios.AnunciosGrupo;
import com.welvovel.tablon.anuncios.Favoritos;
import com.welvovel.tablon.anuncios.FormularioMp;
import com.welvovel.tablon.anuncios.MainActivity;
import com.welvovel.tablon.anuncios.MenuPrincipal;
import com.welvovel.tablon.anuncios.R;
import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each ad row: favourites, reporting, editing and deleting own ads, and contact data. It
 * uses the local SQLite database and GestorServidor.
 */
public class AdaptadorMensajes extends ArrayAdapter
{
	private Mensaje[] mensajes;
	private Activity contexto;
	private int[] idFav = null;
	private AlertDialog aDialog;
	private SQLiteDatabase baseDatos;
	
	/**
	 * Adaptador para el formato de la lista de anuncios
	 * @param context Actividad desde donde se invoca
	 * @param mens Array con los mensajes a mostrar
	 */
	public AdaptadorMensajes(Activity context, Mensaje[] mens)
	{
		super(context, R.layout.mensajelista, mens);
		mensajes = mens;
		contexto = context;
	}
	/**
	 * Adaptador para el formato de la lista de anuncios
	 * @param context Actividad desde donde se invoca
	 * @param mens Array con los mensajes a mostrar
	 * @param idFav Array que contiene todos los ids de los anuncios que estan en favoritos (para saber que estan)
	 */
	public AdaptadorMensajes(Activity context, Mensaje[] mens, int[] idFav)
	{
		super(context, R.layout.mensajelista, mens);
		mensajes= mens;
		contexto= context;
		this.idFav= idFav;
	}
	
	/**
	 * Agrega un conjunto de anuncios al final de la lista
	 * @param mens Lista de anuncios a agregar
	 */
	public void addAll(Mensaje[] mens)
	{
		// Existing messages come first and the new ones follow. With 3 messages plus 2 new ones,
		// the field becomes an array of 5.
		Mensaje[] aux= new Mensaje[mens.length+mensajes.length];
		System.arraycopy(mensajes, 0, aux, 0, mensajes.length);
		System.arraycopy(mens, 0, aux, mensajes.length, mens.length);
		mensajes= aux;
	}
	
	public int[] getIdFav()
	{
		return idFav;
	}

	public void setIdFav(int[] idFav)
	{
		this.idFav = idFav;
	}

	public Mensaje[] getMensajes()
	{
		return mensajes;
	}

	public void setMensajes(Mensaje[] mens) 
	{
		mensajes = mens;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A new row is inflated on every call. Its listeners capture position and item, and later
		// methods use those to change this same row.
		final View item= this.contexto.getLayoutInflater().inflate(R.layout.mensajelista, null);
		
		final EditText txtMens= (EditText)item.findViewById(R.id.textMensaje);
		
		// The activity is recognised by a substring of its class name. Renaming Favoritos changes
		// which branch runs. In Favoritos the edit icon removes someone else's ad from the
		// favourites, and it opens the own-ad options for the owner or the admin.
		if(contexto.getClass().toString().contains("Favoritos"))
		{
			((ImageView)item.findViewById(R.id.imEdit)).setVisibility(View.VISIBLE);
			((ImageView)item.findViewById(R.id.imEdit)).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// "admin" is recognised by the user name. The admin is treated like the owner
					// of every ad.
					if(mensajes[position].getIdUsuario() != Preferencias.getId(contexto) && !Preferencias.getUser(contexto).equals("admin"))
					{
						AlertDialog.Builder builder= new AlertDialog.Builder(contexto);
						
						builder.setMessage(contexto.getString(R.string.eliminar_favorito));
						builder.setPositiveButton(contexto.getString(R.string.si), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								if(abrirBaseDatos())
								{
									baseDatos.execSQL("DELETE FROM favoritos WHERE id="+mensajes[position].getId());
									baseDatos.close();
								}
								dialog.dismiss();
								// After the delete, the list is reloaded by restarting Favoritos
								// and finishing this instance. The adapter itself is not changed.
								contexto.startActivity(new Intent(contexto, Favoritos.class));
								contexto.finish();
							}
						});
						builder.setNegativeButton(contexto.getString(R.string.no), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.cancel();
							}
						});
						builder.create().show();
					}
					else
					{
						if(Preferencias.getOnline(contexto) && GestorServidor.hayInternet(contexto))
							mostrarOpcionesAnuncioPropio(position, item);
					}
				}
			});
		}	
		else
		{
			if(mensajes[position].getIdUsuario() != Preferencias.getId(contexto) && !Preferencias.getUser(contexto).equals("admin"))
			{
				// An id of 0 means nobody is logged in, so the report button is hidden instead of
				// getting a listener.
				if(Preferencias.getId(contexto)!=0)
				{
					item.findViewById(R.id.imInadecuado).setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							denunciarAnuncio(position);
						}
					});
				}
				else
					item.findViewById(R.id.imInadecuado).setVisibility(View.GONE);
			}
			else
			{
				if(Preferencias.getOnline(contexto) && GestorServidor.hayInternet(contexto))
				{
					((ImageView)item.findViewById(R.id.imEdit)).setVisibility(View.VISIBLE);
					((ImageView)item.findViewById(R.id.imEdit)).setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							mostrarOpcionesAnuncioPropio(position, item);
						}
					});
				}
				// On the user's own ads the report button is hidden. Only the admin keeps it.
				if(!Preferencias.getUser(contexto).equals("admin"))
					item.findViewById(R.id.imInadecuado).setVisibility(View.GONE);
			   else
				   {
						item.findViewById(R.id.imInadecuado).setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								denunciarAnuncio(position);
							}
						});
				   }
			}
		}
		//se muestra el mensaje
		txtMens.setText("["+mensajes[position].getFecha()+"] "+mensajes[position].getTexto());
		//si se ha introducido ciudad(s) / provincia(s) se muestra al final del texto
		if(mensajes[position].getCiudad().length()>1)
		{
			// City and province count as present only when longer than one character. City "Vigo"
			// and province "Lugo" give "... (Vigo - Lugo)". Province alone gives " (Lugo)".
			txtMens.append(" ("+mensajes[position].getCiudad()+" ");
			if(mensajes[position].getProvincia().length()>1)
				txtMens.append("- "+mensajes[position].getProvincia()+")");
			else
				txtMens.append(")");
		}else
		{
			if(mensajes[position].getProvincia().length()>1)
				txtMens.append(" ("+mensajes[position].getProvincia()+")");
		}
		//se muestra el precio en la etiqueta correspondiente
		if(mensajes[position].getPrecio().length()>0)
		{
			((TextView)item.findViewById(R.id.textPrecio)).setText(mensajes[position].getPrecio());
			((ImageView)item.findViewById(R.id.monedas)).setVisibility(View.VISIBLE);
		}	
		
		String nombUsuario= mensajes[position].getNombUsuario();
		
		//se muestra el nombre del usuario que lo publico (recortado si es largo)
		if(nombUsuario.length()>10)
		{
			// Names over 10 characters keep their first 8 and get "...". "abcdefghijkl" (12
			// characters) becomes "abcdefgh...".
			nombUsuario= nombUsuario.substring(0, 8)+"...";
		}
		((TextView)item.findViewById(R.id.textContacto)).setText(nombUsuario);
		//se le agrega un listener
		((TextView)item.findViewById(R.id.textContacto)).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				mostrarDialogoDatos(position);				
			}
		});
		((ImageView)item.findViewById(R.id.imagenContactar)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mostrarDialogoDatos(position);
			}
		});
		
		String[] tiposGrupos= contexto.getResources().getStringArray(R.array.tipos_grupos);/*array con los tipos de los diferentes grupos(publico, privado o canal*/
		
		((TextView)item.findViewById(R.id.textCategoria)).setText(mensajes[position].getCategoria());
		((TextView)item.findViewById(R.id.textSubCateg)).setText(mensajes[position].getSubCategoria());
		
		boolean favorito= false;
		
		// Own ads show the green icon and get no favourite listener, so they cannot be added or
		// removed here.
		if(mensajes[position].getIdUsuario()==Preferencias.getId(contexto))
		{
			((ImageView)item.findViewById(R.id.botonFavorito)).setImageResource(R.drawable.favverde);
		}
		else
		{
			if(idFav!=null)
			{
				//se buscar el id de este mensaje en la lista de favoritos
				//si se encuentra se cambia la imagen del mismo y se setea su apuntador (para poder quitarlo desde aqui)
				for(int i=0;i<idFav.length;i++)
				{
					if(idFav[i]==mensajes[position].getId())
					{
						Log.i("Mensaje favorito encontrado","id auncio :"+idFav[i]);
						((ImageView)item.findViewById(R.id.botonFavorito)).setImageResource(R.drawable.favamarillo);
						favorito= true;
						// Setting i to the length ends the loop after the first match.
						i= idFav.length;
					}
				}		
			}
			// The listener matches the current state: adding when not a favourite, removing when
			// it is. Each action then swaps the listener, so the button toggles.
			if(!favorito)
			{
				((ImageView)item.findViewById(R.id.botonFavorito)).setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						agregarFavorito(item, position, false);
					}
				});
			}
			else
			{
				((ImageView)item.findViewById(R.id.botonFavorito)).setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						//borramos el favorito
						eliminarFavorito(item, position);
					}
				});
			}
		}		
		final EditText editText= (EditText)item.findViewById(R.id.textMensaje);
		//se oculta el teclado que se abre al principio
		InputMethodManager in= (InputMethodManager) contexto.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The row text is an EditText, so any soft keyboard opened for it is hidden.
		in.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		
		//se comprueba la version de android para establecer la forma de copiar texto
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)//si es menor que 11 se activa el cursor
			editText.setCursorVisible(true);
		else
		{
			editText.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					DialogoCopiarTexto.abrirDialogo(contexto, editText.getText().toString());
					return true;
				}
			});
		}
		//se quita el key listener para que el texto no se pueda modificar
		editText.setKeyListener(null);
		
		//se comprueba si el anuncio es de un grupo
		if(mensajes[position].getIdGrupo()!=0)
		{
			TextView txGrupo= (TextView)item.findViewById(R.id.textGrupo);
			// tipoGrupo is 1-based: type 2 reads tiposGrupos[1]. A value of 0, or one above the
			// array length, throws ArrayIndexOutOfBoundsException. Values outside 1 to 3 that do
			// not throw keep the default background.
			txGrupo.setVisibility(View.VISIBLE);
			//se agrega el nombre del grupo
			txGrupo.setText(getNombreGrupo(mensajes[position].getIdGrupo())+" ("+tiposGrupos[mensajes[position].getTipoGrupo()-1]+")");
			//en funcion del tipo de grupo se cambia el fondo de color de la fila
			switch(mensajes[position].getTipoGrupo())
			{
			case 1://grupo abierto/publico
				item.setBackgroundResource(R.drawable.notagrupopublico);
				break;
			case 2://grupo privado
				item.setBackgroundResource(R.drawable.notagrupoprivado);
				break;
			case 3://canal
				item.setBackgroundResource(R.drawable.notacanal);
				break;
			}
		}
		
		return item;
	}
	
	private void mostrarOpcionesAnuncioPropio(final int position, final View item) 
	{
		AlertDialog.Builder build= new AlertDialog.Builder(contexto);
		//se crea un menu con las dos opciones
		build.setItems(new CharSequence[]{contexto.getString(R.string.editar_anuncio), contexto.getString(R.string.eliminar_anuncio)}, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(final DialogInterface dialog, int which) 
			{
				// Item 0 is edit and item 1 is delete, matching the order of the array above.
				if(which==0)
				{
					//se comprueba si es una cuenta administrador y el anuncio no es propio
					if(Preferencias.getUser(contexto).equals("admin") && mensajes[position].getIdUsuario()!=Preferencias.getId(contexto))
					{
						Toast.makeText(contexto, "Espere por favor", Toast.LENGTH_LONG).show();
						dialog.dismiss();
						//si se trata del administrador (y no es su anuncio) se guarda el anuncio en favoritos y luego se procede a editar
						agregarFavorito(item, position, true);
					}
					else
					{
						Intent intent= new Intent(contexto, AltaMensaje.class);
						//se crea un intent con los datos del anuncio a editar
						intent.putExtra("idAnuncio", mensajes[position].getId());
						contexto.startActivity(intent);
						dialog.dismiss();
						contexto.finish();
					}
				}
				else//eliminar anuncio propio
				{
					dialog.dismiss();
					AlertDialog.Builder builder= new AlertDialog.Builder(contexto);
					
					builder.setMessage(contexto.getString(R.string.confirmacion_eliminar_anuncio_propio));
					builder.setPositiveButton(contexto.getString(R.string.si), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							// Indeterminate and not cancelable, so the user waits until the UI
							// thread dismisses it.
							final ProgressDialog pD= ProgressDialog.show(contexto, contexto.getString(R.string.espere), contexto.getString(R.string.eliminando), true,false);
							new Thread(new Runnable() 
							{
								@Override
								public void run() 
								{
									// The server call runs on this worker thread. The list is
									// reloaded afterwards whatever it returns.
									final boolean eliminado = GestorServidor.eliminarAnuncioPropio(mensajes[position].getId());
									// The local favourite row is deleted only when the server
									// deleted the ad and it belongs to the current user. An admin
									// deleting another user's ad leaves that row in place.
									if(eliminado && mensajes[position].getIdUsuario()==Preferencias.getId(contexto))
									{
										// A database of this thread's own: getView, on the UI thread, reopens and closes baseDatos.
										SQLiteDatabase baseDatos= new BaseDatosLocal(contexto, "DBTablon", null, 1).getWritableDatabase();
										if(baseDatos!=null)
										{
											baseDatos.execSQL("DELETE FROM favoritos WHERE id="+mensajes[position].getId());
											baseDatos.close();
										}
									}
									contexto.runOnUiThread(new Runnable() 
									{
										@Override
										public void run() 
										{
											pD.dismiss();
											if(!eliminado)
											{
												Toast.makeText(contexto, contexto.getString(R.string.error_servidor), Toast.LENGTH_LONG).show();
											}
											// Which list to refresh depends on the class name of
											// the current activity. Anything that is neither
											// Favoritos nor MenuPrincipal is cast to
											// AnunciosGrupo, so any other activity would throw
											// ClassCastException here.
											if(contexto.getClass().toString().contains("Favoritos"))
											{
												contexto.startActivity(new Intent(contexto, Favoritos.class));
												contexto.finish();
											}
											else
											{
												if(contexto.getClass().toString().contains("MenuPrincipal"))
												{
													((MenuPrincipal)contexto).resetLista();
													((MenuPrincipal)contexto).listarMensajes();
												}
												else
												{
													((AnunciosGrupo)contexto).reiniciarLista();
													((AnunciosGrupo)contexto).cargarAnuncios();
												}
											}
										}
									});
								}
							}).start();
						}
					});

					builder.setNegativeButton(contexto.getString(R.string.no), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		});
		//se muestra el dialogo
		build.create().show();
	}
	
	private void denunciarAnuncio(final int position)
	{
		AlertDialog.Builder builder= new AlertDialog.Builder(contexto);
		
		builder.setTitle(contexto.getString(R.string.confirmacion_denunciar_inadecuado)).setMessage(contexto.getString(R.string.mensaje_denunciar_inadecuado))
		.setPositiveButton(contexto.getString(R.string.si), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// The report is sent on a worker thread, and the progress dialog is dismissed back
				// on the UI thread.
				final ProgressDialog pDialog= ProgressDialog.show(contexto, null, contexto.getString(R.string.espere));
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						GestorServidor.denunciarAnuncio(mensajes[position].getId(), Preferencias.getId(contexto));
						contexto.runOnUiThread(new Runnable() 
						{
							
							@Override
							public void run()
							{
								pDialog.dismiss();
							}
						});
					}
				}).start();	
			}
		}).setNegativeButton(contexto.getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		//se muestra el dialogo de confirmacion
		builder.create().show();
	}
	
	/**
	 * Muestra los datos de contacto del usuario especificado
	 * @param position Pos del mensaje de donde se obtienen los datos del usuario
	 */
	private void mostrarDialogoDatos(final int position)
	{
		// A value of 1 means the author allows showing contact data. Otherwise the owner sees a
		// notice, and others may ask the author through a private message, which needs internet.
		if(mensajes[position].getMostrarDatos()==1)//se chequea si se deben mostrar los datos
		{
			abrirDialogoDatos(position);//se descargan y muestran los datos
		}
		else//sino se da la opcion de pedirle al usuario correspondiente
		{
			AlertDialog.Builder builder= new AlertDialog.Builder(contexto);
			
			if(mensajes[position].getIdUsuario()==Preferencias.getId(contexto))//en caso de que sea su anuncio
			{
				builder.setMessage(contexto.getString(R.string.mensaje_sin_datos_contacto_propio));
				builder.setNegativeButton(contexto.getString(R.string.cerrar), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				//se muestra el dialogo
				builder.create().show();
			}
			else if(GestorServidor.hayInternet(contexto))
			{
				builder.setMessage(contexto.getString(R.string.mensaje_sin_datos_contacto));
				builder.setPositiveButton(contexto.getString(R.string.si), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						//se abre un intent para enviar un mensaje al autor del anuncio
						Intent intent= new Intent(contexto, FormularioMp.class);
						//se le pasa el id del anuncio y el tipo
						intent.putExtra("idOrigen", mensajes[position].getId());
						intent.putExtra("tipo", "anuncio");
						//se le pasa el id del destinatario (para el que han pedido los datos)
						intent.putExtra("idDestinatario", mensajes[position].getIdUsuario());
						contexto.startActivity(intent);
						// The current activity finishes after FormularioMp starts.
						contexto.finish();
					}
				});
				builder.setNegativeButton(contexto.getString(R.string.no), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				});
				//se muestra el dialogo
				builder.create().show();
			}
			else
			{
				mostrarDialogoConexion();
			}
		}	
	}
	
	/**
	 * Muestra un mensaje al usuario en el caso de no tener conexion a internet
	 */
	private void mostrarDialogoConexion()
	{
		AlertDialog.Builder build= new AlertDialog.Builder(contexto);
		
		build.setMessage(contexto.getString(R.string.mens_sin_conexion_fav));
		build.setPositiveButton(contexto.getString(R.string.reintentar), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// Retrying restarts the app flow from MainActivity and finishes this activity.
				contexto.startActivity(new Intent(contexto, MainActivity.class));
				contexto.finish();
			}
		});

		build.setNegativeButton(contexto.getString(R.string.cerrar), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		build.create().show();
	}
	
	/**
	 * Elimina el mensaje especificado por los parametros de la base de datos de favoritos
	 * @param item Fila de la lista que contiene al mensaje
	 * @param position Posicion del mensaje dentro de la lista
	 */
	private void eliminarFavorito(final View item, final int position)
	{
		// The white icon and the delete happen only if the database opened. The listener is
		// switched back to "add" either way.
		if(abrirBaseDatos())
		{
			((ImageView)item.findViewById(R.id.botonFavorito)).setImageResource(R.drawable.favblanco);
			baseDatos.execSQL("DELETE FROM favoritos WHERE id="+mensajes[position].getId());
			baseDatos.close();
			if(idFav!=null)
			{
				//se quita el id de la lista de favoritos
				for(int i=0;i<idFav.length;i++)
				{
					if(idFav[i]==mensajes[position].getId())
					{
						// The array keeps its length; each slot that matches is set to 0 rather
						// than removed. A message whose id is 0 would therefore be treated as a
						// favourite.
						idFav[i]=0;
					}
				}
			}
		}
		((ImageView)item.findViewById(R.id.botonFavorito)).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				agregarFavorito(item,position, false);
			}
		});
	}
	
	/**
	 * Agrega el mensaje especificado por los parametros a la base de datos de favoritos
	 * @param item Fila de la lista que contiene al mensaje
	 * @param position Posicion del mensaje dentro de la lista
	 * @param admin Especifica si se lo utilizo para editar un anuncio como administrador
	 * ademas de agregarlo a los favoritos
	 */
	private void agregarFavorito(final View item, final int position, final boolean admin)
	{
		//se muestra la imagen de que esta agregado y se lo muestra  
		((ImageView)item.findViewById(R.id.botonFavorito)).setImageResource(R.drawable.favamarillo);
		//se le cambia el listener y se lo reemplaza por un temporal
		((ImageView)item.findViewById(R.id.botonFavorito)).setOnClickListener(new OnClickListener() 
		{
			// This empty listener ignores taps while the background save runs. The UI thread
			// replaces it with one that removes the favourite once the loop ends.
			@Override
			public void onClick(View arg0) 
			{

			}
		});
		//guardamos es anuncio en favoritos
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The save is tried up to 5 times; any exception inside the try counts as one
				// attempt. After the fifth failure the loop ends, and the UI step below still
				// runs, so the editor or the "saved" toast appears whether or not the insert
				// succeeded.
				int reintentos=0;//contador de intentos de guardado
				int max= 5;//numero maximo de reintentos si ocurre error
				boolean guardado= false;
				while(!guardado && reintentos<max)
				{
					try
					{
						// When the database does not open nothing is inserted, yet guardado is
						// still set to true below, so that case is not retried. The database is this
						// thread's own: getView, on the UI thread, reopens and closes baseDatos.
						SQLiteDatabase baseDatos= new BaseDatosLocal(contexto, "DBTablon", null, 1).getWritableDatabase();
						if(baseDatos!=null)
						{
							//guardamos los datos del mensaje en el registro
							ContentValues nuevoRegistro = new ContentValues();
							nuevoRegistro.put("id", mensajes[position].getId());
							nuevoRegistro.put("precio",mensajes[position].getPrecio());
							nuevoRegistro.put("texto",mensajes[position].getTexto());
							nuevoRegistro.put("mostrardatos",mensajes[position].getMostrarDatos());
							nuevoRegistro.put("idusuario",mensajes[position].getIdUsuario());
							nuevoRegistro.put("fecha",mensajes[position].getFecha());
							nuevoRegistro.put("nombreusuario",mensajes[position].getNombUsuario());
							nuevoRegistro.put("ciudad",mensajes[position].getCiudad());
							nuevoRegistro.put("provincia",mensajes[position].getProvincia());
							// The group columns are filled only for ads that belong to a group.
							if(mensajes[position].getIdGrupo()!=0)
							{
								nuevoRegistro.put("idgrupo",mensajes[position].getIdGrupo());
								nuevoRegistro.put("tipogrupo",mensajes[position].getTipoGrupo());
							}
							// Category and subcategory are stored by their local id, looked up by
							// name. When no category row matches, the column is left out of the insert.
							// With no subcategory row, as for an ad with no subcategory, id 0 is stored.
							Cursor curCateg= baseDatos.rawQuery("SELECT id FROM categorias WHERE nombre=?", new String[]{mensajes[position].getCategoria()});
							if(curCateg.moveToFirst())
							{
								nuevoRegistro.put("idcategoria", curCateg.getInt(0));
							}
							curCateg.close();
							curCateg= baseDatos.rawQuery("SELECT id FROM subcategorias WHERE nombre=?", new String[]{mensajes[position].getSubCategoria()});
							if(curCateg.moveToFirst())
							{
								nuevoRegistro.put("idsubcategoria", curCateg.getInt(0));
							}
							else
								nuevoRegistro.put("idsubcategoria", 0);
							curCateg.close();
							//insertamos el registro de favorito
							//si se produce alguna excepcion sera capturada al final y reintentara
							baseDatos.insert("favoritos", null, nuevoRegistro);
							//hacemos que la lista idFav se actualice con este nuevo anuncio
							if(idFav!=null)
							{
								//agregamos el id a la lista
								int[] aux= new int[idFav.length+1];
								System.arraycopy(idFav, 0, aux, 0, idFav.length);
								aux[aux.length-1]= mensajes[position].getId();
								idFav= aux;
							}
							else
							{
								idFav= new int[1];
								idFav[0]= mensajes[position].getId();
							}
							nuevoRegistro.clear();
							//se comprueba si hay que agregar los datos de contacto
							if(mensajes[position].getMostrarDatos()==1)
							{
								//se revisa si ya existia ese usuario (si existe se actualiza, si no se inserta)
								// The local row is checked before downloading. An existing user is
								// updated and a new one is inserted.
								Cursor cur= baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario = "+mensajes[position].getIdUsuario(), null);
								//se obtienen los datos de contacto del servidor
								JSONArray datos= GestorServidor.descargarDatosUsuario(mensajes[position].getIdUsuario());
								if(!cur.moveToFirst())
								{
									if(datos!=null && datos.length()>0)
									{
										try {
											JSONObject json= datos.getJSONObject(0);//se obtiene el obj con los datos
											nuevoRegistro.put("idusuario", mensajes[position].getIdUsuario());
											nuevoRegistro.put("nombre", json.getString("nombre"));
											nuevoRegistro.put("direccion", json.getString("direccion"));
											nuevoRegistro.put("email", json.getString("email"));
											nuevoRegistro.put("telefono", json.getString("telefono"));
											nuevoRegistro.put("nick", mensajes[position].getNombUsuario());
											baseDatos.insert("datoscontacto", null, nuevoRegistro);
										} catch (JSONException e) 
										{
											e.printStackTrace();
										}catch(SQLiteException ex)//si ocurre error al guardar el registro y que igual guarde lo del favorito
										{
										}
									}
								}
								else
								{
									if(datos!=null && datos.length()>0)
									{
										try 
										{
											JSONObject json= datos.getJSONObject(0);
											nuevoRegistro.put("nombre", json.getString("nombre"));
											nuevoRegistro.put("direccion", json.getString("direccion"));
											nuevoRegistro.put("email", json.getString("email"));
											nuevoRegistro.put("telefono", json.getString("telefono"));
											nuevoRegistro.put("nick", mensajes[position].getNombUsuario());
											baseDatos.update("datoscontacto", nuevoRegistro, "idusuario="+mensajes[position].getIdUsuario(), null);
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}catch(SQLiteException ex)//si ocurre error al guardar el registro y que igual guarde lo del favorito
										{
										}
									}
								}
								cur.close();
							}
							baseDatos.close();	
						}
						guardado= true;
					}//fin del try
					catch(Exception e)
					{
						reintentos++;
					}
				}
				//se avisa al usuario que se ha guardado en favoritos
				contexto.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// The admin edit path opens the editor instead of showing the toast.
						if(admin)//si se llamo desde editar anuncio
						{
							Intent intent= new Intent(contexto, AltaMensaje.class);
							//se crea un intent con los datos del anuncio a editar
							intent.putExtra("idAnuncio", mensajes[position].getId());
							contexto.startActivity(intent);
							contexto.finish();
						}
						else
						{
							Toast.makeText(contexto, contexto.getString(R.string.favorito_guardado), Toast.LENGTH_SHORT).show();
						}
						//se cambia el listener para poder borrar de favoritos
						((ImageView)item.findViewById(R.id.botonFavorito)).setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View arg0) 
							{
								eliminarFavorito(item, position);
							}
						});
					}
				});
			}
		}).start();
	}
	
	/**
	 * Abre un dialogo con los datos de un usuario
	 * @param position Posicion del mensaje en la lista
	 */
	private void abrirDialogoDatos(final int position)
	{
		final ProgressDialog pDialog= ProgressDialog.show(contexto, contexto.getString(R.string.espere), contexto.getString(R.string.descargando_datos), true, false);
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				//obtenemos los datos ya sea de la base local o del servidor (si existe conexion)
				final LayoutInflater inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The layout is inflated and filled on this worker thread. It is only shown on the
				// UI thread, through runOnUiThread.
				final View layout = inflater.inflate(R.layout.dialogoverusuario, (ViewGroup)contexto.findViewById(R.id.layout1));
				String nombre= "";
				String direc= "";
				String email= "";
				String telef= "";
				((Button)layout.findViewById(R.id.botonCerrar)).setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// aDialog is assigned on the UI thread just before the dialog is shown, so
						// it is set by the time this button can be tapped.
						aDialog.dismiss();
					}
				});
				if(mensajes[position].getIdUsuario()==Preferencias.getId(contexto))//si es un mensaje propio no muestra la opcion de enviarse uno mismo
					((Button)layout.findViewById(R.id.enviarMensaje)).setVisibility(View.GONE);
				else//para enviar mensaje a la persona que se encuentra en el anuncio
				{
					//listener para el boton de mandar mensaje
					((Button)layout.findViewById(R.id.enviarMensaje)).setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							//se abre un intent para enviar un mensaje al autor del anuncio
							Intent intent= new Intent(contexto, FormularioMp.class);
							//se le pasa el id del anuncio y el tipo
							intent.putExtra("idOrigen", mensajes[position].getId());
							intent.putExtra("tipo", "anuncio");
							//se le pasa el id del destinatario (para el que han pedido los datos)
							intent.putExtra("idDestinatario", mensajes[position].getIdUsuario());
							contexto.startActivity(intent);
							contexto.finish();
						}
					});
				}
				//si no hay internet se invisibiliza el boton de enviar mensajes
				if(!GestorServidor.hayInternet(contexto))
					((Button)layout.findViewById(R.id.enviarMensaje)).setVisibility(View.GONE);
				
				// A database of this thread's own: getView, on the UI thread, reopens and closes baseDatos.
				SQLiteDatabase baseDatos= new BaseDatosLocal(contexto, "DBTablon", null, 1).getWritableDatabase();
				if(baseDatos!=null)
				{
					//se actualiza los datos al solicitarlos (para esto mismo se fija si existe en la bd local)
					ContentValues nuevoRegistro= new ContentValues();//se usa para el cambio de datos en la base local
					Cursor cur= baseDatos.rawQuery("SELECT * FROM datoscontacto WHERE idusuario="+mensajes[position].getIdUsuario(), null);
					// With no local row, the data is downloaded and a new row is inserted. With a
					// local row, it is refreshed from the server when there is internet, and
					// otherwise read from the cursor.
					if(!cur.moveToFirst())
					{
						Log.i("lectura servidor","Se leyo el servidor");
						JSONArray datos= GestorServidor.descargarDatosUsuario(mensajes[position].getIdUsuario());
						if(datos!=null&&datos.length()>0)
						{
							try {
								JSONObject json= datos.getJSONObject(0);//se sirve de que solamente existe ese objeto
								nombre= json.getString("nombre");
								direc= json.getString("direccion");
								email= json.getString("email");
								telef= json.getString("telefono");
								//se guardan los datos cargados en la base local
								nuevoRegistro.put("idusuario", json.getInt("idusuario"));
								nuevoRegistro.put("nombre", json.getString("nombre"));
								nuevoRegistro.put("direccion", json.getString("direccion"));
								nuevoRegistro.put("email", json.getString("email"));
								nuevoRegistro.put("telefono", json.getString("telefono"));
								nuevoRegistro.put("nick", json.getString("nick"));
								baseDatos.insert("datoscontacto", null, nuevoRegistro);
								nuevoRegistro.clear();
							}catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						cur.close();
					}
					else//hay datos guardados en local
					{
						if(GestorServidor.hayInternet(contexto))//si hay conexion, se pueden actualizar los datos
						{
							JSONArray datos= GestorServidor.descargarDatosUsuario(mensajes[position].getIdUsuario());
							if(datos!=null && datos.length()>0)
							{
								try
								{
									//se actualizan los datos en el registro
									JSONObject json= datos.getJSONObject(0);//se sirve de que solamente existe ese objeto
									nombre= json.getString("nombre");
									direc= json.getString("direccion");
									email= json.getString("email");
									telef= json.getString("telefono");
									nuevoRegistro.put("nombre", json.getString("nombre"));
									nuevoRegistro.put("direccion", json.getString("direccion"));
									nuevoRegistro.put("email", json.getString("email"));
									nuevoRegistro.put("telefono", json.getString("telefono"));
									nuevoRegistro.put("nick", json.getString("nick"));
									//cambiamos los datos de ese registro en la base local
									baseDatos.update("datoscontacto", nuevoRegistro, "idusuario="+json.getInt("idusuario"), null);
									nuevoRegistro.clear();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}	
						}
						else
						{
							// Columns 1 to 4 of SELECT * are taken as name, address, email and
							// phone, so this depends on the column order of datoscontacto.
							nombre= cur.getString(1);
							direc= cur.getString(2);
							email= cur.getString(3);
							telef= cur.getString(4);
						}
						Log.i("lectura local", "Se leyo la base de datos local");
						cur.close();
					}
					baseDatos.close();
				}
				//se muestran los datos asignados
				((TextView)layout.findViewById(R.id.textNombre)).setText(nombre);
				((TextView)layout.findViewById(R.id.textDireccion)).setText(direc);
				((TextView)layout.findViewById(R.id.textEmail)).setText(email);
				((TextView)layout.findViewById(R.id.textTelef)).setText(telef);
				contexto.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						pDialog.dismiss();
						aDialog= new AlertDialog.Builder(contexto).create();
						aDialog.setView(layout, 0, 0, 0, 0);
						aDialog.show();	
					}
				});
			}
		}).start();
	}
	
	/**
	 * Abre la base de datos local
	 * @return El estado de apertura
	 */
	private boolean abrirBaseDatos()
	{
		//se abre la base de datos local
		BaseDatosLocal baseDatosHelper= new BaseDatosLocal(contexto, "DBTablon", null, 1);
		// Every call builds a new helper for "DBTablon" version 1 and stores the writable database
		// in the shared field. Callers close it when done.
		baseDatos= baseDatosHelper.getWritableDatabase();
		return baseDatos!=null;
	}
	
	/**
	 * Devuelve el nombre del grupo con el id especificado
	 * @param id Id del grupo del cual obtener el nombre
	 * @return El nombre del grupo especificado
	 */
	private String getNombreGrupo(int id)
	{
		String nombre= "";
		if(abrirBaseDatos())
		{
			// Returns an empty string when no group has this id or the database does not open.
			Cursor cur= baseDatos.rawQuery("SELECT nombre FROM grupos WHERE id="+id, null);
			if(cur.moveToFirst())
				nombre= cur.getString(0);
			cur.close();
			baseDatos.close();
		}
		return nombre;
	}
}
