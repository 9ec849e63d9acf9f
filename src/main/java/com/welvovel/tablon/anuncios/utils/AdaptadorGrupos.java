/*
 * Renders a row per group with its name, description, type label and a status icon derived from
 * the local DBTablon database. getView first asks unidoaGrupo whether the group exists in the
 * local grupos table, then asks autorizado whether its autorizado column is 1. For authorized
 * groups it checks ownership against Preferencias.getId, pending requests in gAutPend, and
 * unopened ads through nuevosAnuncios. Each query opens and closes the database through the shared
 * baseDatos field. Rendering a joined group also writes its unido and autorizado flags back onto
 * the Grupo object in the list.
 */
package com.welvovel.tablon.anuncios.utils;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.R;
import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;

import java.util.ArrayList;

/**
 * Adaptador para los grupos
 *
 */
public class AdaptadorGrupos extends ArrayAdapter<Grupo> 
{

	private Activity contexto;
	private ArrayList<Grupo> grupos;
	/**
	 * Group ids with pending requests; haySolicitudes compares each entry by value against the
	 * group id.
	 */
	private ArrayList<Integer> gAutPend;
	private SQLiteDatabase baseDatos;
	
	/**
	 * This constructor starts gAutPend empty, so no group shows pending requests.
	 */
	public AdaptadorGrupos(Activity context, ArrayList<Grupo> grupos) 
	{
		super(context, R.layout.itemlistamp, grupos);
		contexto = context;
		this.grupos = grupos;
		gAutPend = new ArrayList<Integer>();
	}
	
	/**
	 * Returns the same list instance the adapter reads, so changes made through it show on the
	 * next getView.
	 */
	public ArrayList<Integer> getgAutPend() 
	{
		return gAutPend;
	}
	
	public AdaptadorGrupos(Activity context, ArrayList<Grupo> grupos, ArrayList<Integer> gSolPend) 
	{
		super(context, R.layout.itemlistamp, grupos);
		contexto = context;
		this.grupos = grupos;
		gAutPend = gSolPend;
	}
	
	public ArrayList<Grupo> getGrupos() 
	{
		return grupos;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		View item = contexto.getLayoutInflater().inflate(R.layout.itemgrupos, null);
		
		Grupo grupo = grupos.get(pos);
		
		//nombre
		((TextView) item.findViewById(R.id.txNombre)).setText(grupo.getNombre());
		
		//descripción
		((TextView) item.findViewById(R.id.txDescripcion)).setText(grupo.getDescripcion());
		
		//tipo
		String tipo = "";
		
		// Types 1, 2 and 3 map to the public, private and channel labels; any other value leaves
		// the label empty.
		switch (grupo.getTipo()) 
		{
		case 1://publico
			tipo = contexto.getString(R.string.grupo_publico);
			break;
		case 2://privado
			tipo = contexto.getString(R.string.grupo_privado);
			break;
		case 3://canal
			tipo = contexto.getString(R.string.canal_de_comunicacion);
			break;
		}
		((TextView) item.findViewById(R.id.txTipo)).setText(tipo);
		
		//icono
		if(unidoaGrupo(grupo.getId()))
		{
			if(autorizado(grupo.getId()))
			{
				// Only the creator gets the own-group icon and, if gAutPend holds this id, the
				// pending-user marker.
				if(grupo.getIdCreador()==Preferencias.getId(contexto))//si soy el creador
				{
					((ImageView) item.findViewById(R.id.imGrupo)).setImageResource(R.drawable.grupopropio);
					if(haySolicitudes(grupo.getId()))
					{
						((ImageView) item.findViewById(R.id.imUser)).setVisibility(View.VISIBLE);
					}
				}
				else	
				{
					((ImageView) item.findViewById(R.id.imGrupo)).setImageResource(R.drawable.grupounido);
				}

				grupo.setAutorizado(true);
				
				//si hay nuevos anuncios pone un pin
				if(nuevosAnuncios(grupo.getId()))
				{
					((ImageView) item.findViewById(R.id.imPin)).setVisibility(View.VISIBLE);
				}
			}
			else//si no esta autorizado
			{
				((ImageView) item.findViewById(R.id.imGrupo)).setImageResource(R.drawable.grupoesperando);
				grupo.setAutorizado(false);
			}
			
			// Groups not found locally keep their flags untouched, since these setters are reached
			// only for joined groups.
			grupo.setUnido(true);
		}
		
		return item;
	}

	//consultas
	private boolean haySolicitudes(int idGrupo)
	{
		for(int i = 0; i < gAutPend.size(); i++)
		{
			if(gAutPend.get(i)==idGrupo)
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean nuevosAnuncios(int idGrupo)
	{
		boolean resp = false;
		
		if(abrirBaseDatos())
		{
			// Only the first matching row is read: the pin shows when that row's abierto is 0, and
			// no row means no pin.
			Cursor cur = baseDatos.rawQuery("SELECT abierto FROM anunciosgrupos WHERE idgrupo="+idGrupo, null);
			
			if(cur.moveToFirst())
			{
				int abierto = cur.getInt(0);
				if(abierto == 0)
				{
					resp = true;//no ha sido abierto
				}
			}
			
			cur.close();
			baseDatos.close();
		}
		
		return resp;
	}
	
	private boolean abrirBaseDatos()
	{
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(contexto, "DBTablon", null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		if(baseDatos != null)
			return true;
		return false;
	}

	private boolean autorizado(int idGrupo)
	{
		boolean resp = false;
		
		if(abrirBaseDatos())
		{
			Cursor cur = baseDatos.rawQuery("SELECT autorizado FROM grupos WHERE id="+idGrupo, null);
			
			if(cur.moveToFirst())
			{
				if(cur.getInt(0)==1)
				{
					resp = true;
				}
			}
			cur.close();
			baseDatos.close();
		}
		
		return resp;
	}
	
	private boolean unidoaGrupo(int idGrupo)
	{
		boolean resp = false;
		
		if(abrirBaseDatos())
		{
			// A group counts as joined when any row with this id exists locally.
			Cursor cur = baseDatos.rawQuery("SELECT id FROM grupos WHERE id="+idGrupo, null);
			
			if(cur.moveToFirst())
			{
				resp = true;
			}
			cur.close();
			baseDatos.close();
		}
		
		return resp;
	}

}
