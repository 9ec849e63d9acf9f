/*
 * Builds one row per saved search for the ConfiguracionBusqueda screen, showing the quoted search
 * text, the category/subcategory names and the city-province text, plus delete and run buttons.
 * For each row, getView reads the full category and subcategory lists from the local DBTablon
 * database to turn stored ids into names. Each query opens and closes the database through
 * abrirBaseDatos, which sets the shared baseDatos field. Deleting asks for confirmation and then
 * hands the id to eliminarBusqueda, while the search button passes the whole Busqueda to
 * abrirBusqueda.
 */
package com.welvovel.tablon.anuncios.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.ConfiguracionBusqueda;
import com.welvovel.tablon.anuncios.R;
import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;

import java.util.ArrayList;

/**
 * Adaptador para las busquedas guardadas
 *
 */
public class AdaptadorBusquedas extends ArrayAdapter<Busqueda> 
{

	/**
	 * The owning screen, used to inflate rows, read strings and receive the delete and open
	 * callbacks.
	 */
	private ConfiguracionBusqueda ctx;
	private ArrayList<Busqueda> busquedas;
	/**
	 * Set by abrirBaseDatos and closed by each query before it returns, so it holds no open
	 * connection between calls.
	 */
	private SQLiteDatabase baseDatos;
	
	public AdaptadorBusquedas(ConfiguracionBusqueda context, ArrayList<Busqueda> busquedas) 
	{
		// The stock layout passed here is not used for rows, since getView inflates itembusqueda
		// itself.
		super(context, android.R.layout.activity_list_item, busquedas);
		ctx = context;
		this.busquedas = busquedas;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View item = ctx.getLayoutInflater().inflate(R.layout.itembusqueda, null);
		// Final so the click listeners below can capture this row's search.
		final Busqueda busq = busquedas.get(position);
		
		//asignar datos
		if(busq.getBusqueda().length()>0)
		{
			((TextView) item.findViewById(R.id.textBusqueda)).setText("\""+busq.getBusqueda()+"\"");
		}
		else
		{
			((TextView) item.findViewById(R.id.textBusqueda)).setText("");
		}
		
		ArrayAdapter<Categoria> categs = new ArrayAdapter<Categoria>(ctx, android.R.layout.simple_spinner_item, getCategorias());
		ArrayAdapter<Categoria> subCategs = new ArrayAdapter<Categoria>(ctx, android.R.layout.simple_spinner_item, getSubCategorias());

		String categNomb = ctx.getString(R.string.todas);
		// Ids of zero or less mean no category filter and keep the todas label; otherwise the name
		// is found by a position lookup with a Categoria carrying only the id, so the match
		// depends on how Categoria compares instances.
		if(busq.getCategoria()>0)
		{
			categNomb = categs.getItem(categs.getPosition(new Categoria(busq.getCategoria(), ""))).getNombre();
		}
		String subCategNomb = ctx.getString(R.string.espacio);
		if(busq.getSubCategoria()>0)
		{
			subCategNomb = subCategs.getItem(subCategs.getPosition(new Categoria(busq.getSubCategoria(), ""))).getNombre();
		}
		
		((TextView) item.findViewById(R.id.textCategSubCateg)).setText(categNomb+"/"+subCategNomb);
		
		// Example: city Vigo with province Pontevedra gives (Vigo-Pontevedra), only the province
		// gives (Pontevedra), and neither leaves the text empty.
		String textCiudProv = "";
		if(busq.getCiudad().length()>0)
		{
			textCiudProv += "("+busq.getCiudad();
			if(busq.getProvincia().length()>0)
			{
				textCiudProv += "-"+busq.getProvincia()+")";
			}
			else
			{
				textCiudProv += ")";
			}
		}
		else if(busq.getProvincia().length()>0)
		{
			textCiudProv += "("+busq.getProvincia()+")";
		}
		((TextView) item.findViewById(R.id.textCiudProv)).setText(textCiudProv);
		
		//botón eliminar
		((ImageView) item.findViewById(R.id.imEliminar)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
				dialog.setMessage(ctx.getString(R.string.confirmacion_eliminar_busquedas));
				dialog.setPositiveButton(ctx.getString(R.string.si), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						ctx.eliminarBusqueda(busq.getId());
					}
				});
				dialog.setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				});
				dialog.create().show();
			}
		});
		
		//boton buscar
		((ImageView) item.findViewById(R.id.imSearch)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ctx.abrirBusqueda(busq);
			}
		});
		
		return item;
	}
	
	//consultas
	private ArrayList<Categoria> getCategorias()
	{
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		
		if(abrirBaseDatos())
		{
			// Column 0 is read as the id and column 1 as the name, so the table's column order
			// must match; an empty table yields an empty list.
			Cursor cur = baseDatos.rawQuery("SELECT * FROM categorias ORDER BY nombre", null);

			if(cur.moveToFirst())
			{
				do
				{	
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));

				}while(cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		
		return categs;
	}
	
	private ArrayList<Categoria> getSubCategorias()
	{
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		
		if(abrirBaseDatos())
		{
			// Same column layout as getCategorias, read from the subcategorias table.
			Cursor cur = baseDatos.rawQuery("SELECT * FROM subcategorias ORDER BY nombre", null);

			if(cur.moveToFirst())
			{
				do
				{	
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));

				}while(cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		
		return categs;
	}
	
	private boolean abrirBaseDatos()
	{
		// A new helper is built on every call; the result is true whenever getWritableDatabase
		// returns a non-null handle.
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(ctx, "DBTablon", null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		if(baseDatos != null)
			return true;
		return false;
	}
}
