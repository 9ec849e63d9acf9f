/*
 * Builds the member rows of UsuariosGrupo, marking unauthorized users with a red background and
 * tagging the creator as owner. Authorize and delete controls appear only when the screen reports
 * the current user as creator and the row is not the signed-in user from Preferencias; the toggle
 * also requires group type 2. Toggling, or confirming a deletion, shows a blocking progress dialog
 * and calls GestorServidor on a new thread. After a deletion the list is reloaded through
 * cargarUsuarios on the UI thread, whereas an authorization change only dismisses the dialog.
 */
package com.welvovel.tablon.anuncios.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvovel.tablon.anuncios.R;
import com.welvovel.tablon.anuncios.UsuariosGrupo;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;

import java.util.ArrayList;

/**
 * Adaptador para la lista de usuarios de un grupo
 *
 */
public class AdaptadorUsuarios extends ArrayAdapter<Usuario> 
{

	private UsuariosGrupo ctx;
	private ArrayList<Usuario> usuarios;
	private int idGrupo;
	/**
	 * May be null, in which case no row gets the owner suffix.
	 */
	private Usuario creador = null;
	
	public AdaptadorUsuarios(UsuariosGrupo context, ArrayList<Usuario> usuarios, int idGrupo, Usuario creador) 
	{
		super(context, android.R.layout.activity_list_item, usuarios);
		ctx = context;
		this.usuarios = usuarios;
		this.idGrupo = idGrupo;
		this.creador = creador;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		//inflar
		final View item = ctx.getLayoutInflater().inflate(R.layout.usuariolista, null);
		
		final Usuario usuario = usuarios.get(position);
		
		//togbutton
		ToggleButton togAut = (ToggleButton) item.findViewById(R.id.togAutorizar);

		if(!usuario.isAutorizado())
		{	
			item.findViewById(R.id.layoutAnuncio).setBackgroundResource(R.drawable.notarojo);
		}
		else
		{	
			// Checked before any listener is attached, so restoring the stored state does not
			// trigger an authorization call.
			togAut.setChecked(true);
		}
		
		((TextView) item.findViewById(R.id.textNombre)).setText(usuario.getNombre());
		
		if(creador!=null)
		{
			if(usuario.getId()==creador.getId())
			{
				((TextView) item.findViewById(R.id.textNombre)).append(" ("+ctx.getString(R.string.propietario)+")");
			}
		}
		
		//si soy el creador y el usuario no soy yo
		if(ctx.isCreador()&&usuario.getId()!=Preferencias.getId(ctx))
		{
			if(ctx.getTipo()==2)//Si no es grupo privado el toggle es invisible y no puede autorizar, solo eliminar
			{	
				togAut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						// The request starts in the background while the row background switches
						// at once, so the row shows the new choice before the request finishes.
						autorizarUsuario(isChecked,usuario.getId());
						
						if(isChecked)
						{
							item.findViewById(R.id.layoutAnuncio).setBackgroundResource(R.drawable.notagrupoprivado);
						}
						else
						{	
							item.findViewById(R.id.layoutAnuncio).setBackgroundResource(R.drawable.notarojo);
						}
					}
				});
			}
			else
			{
				togAut.setVisibility(View.GONE);
			}
			
			//imagen de eliminar
			((ImageView) item.findViewById(R.id.imEliminar)).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Deletion always goes through a confirmation dialog before any server call.
					eliminarUsuario(usuario.getId());
				}
			});
		}
		else//si soy miembro normal
		{
			//ocultar el toggle
			togAut.setVisibility(View.GONE);
			//y el boton de eliminar
			((ImageView) item.findViewById(R.id.imEliminar)).setVisibility(View.GONE);
		}
		
		return item;
	}
	
	//eliminar usuario del grupo
	private void eliminarUsuario(final int idUsuario)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(ctx.getString(R.string.eliminar_usuario_grupo));
		builder.setPositiveButton(ctx.getString(R.string.si), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				// Indeterminate and not cancelable, so the user waits until the worker thread
				// dismisses it.
				final ProgressDialog pDialog = ProgressDialog.show(ctx, ctx.getString(R.string.espere), ctx.getString(R.string.eliminando_usuario), true, false);
				
				Thread hl = new Thread(new Runnable() 
				{
					public void run() 
					{
						// Runs on the worker thread; only the reload after it is posted back to
						// the UI thread with runOnUiThread.
						GestorServidor.eliminarGrupo(idGrupo, idUsuario);
						
						pDialog.dismiss();
						ctx.runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								ctx.cargarUsuarios();
							}
						});
					}
				});
				hl.start();
			}
		});
		builder.setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	//autorizar o desautorizar usuario del grupo
	private void autorizarUsuario(final boolean autorizado, final int idUsuario)
	{
		//crear y mostrar dialogo con mensaje
		String mens = "";
		if(autorizado)
			mens = ctx.getString(R.string.autorizando);
		else
			mens = ctx.getString(R.string.desautorizando);
		
		final ProgressDialog pDialog = ProgressDialog.show(ctx, ctx.getString(R.string.espere), mens, true, false);
		
		//hilo
		Thread hl = new Thread(new Runnable() 
		{
			public void run() 
			{
				// No list reload follows, so the row's toggle and background are the only
				// on-screen record of the change.
				GestorServidor.autorizarUsuario(idGrupo, idUsuario, autorizado);
				
				pDialog.dismiss();
			}
		});
		hl.start();
	}
}
