package com.welvovel.tablon.anuncios.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.R;

/**
 *Adaptador para los items de la lista de mensajes privados
 *
 */
public class AdaptadorMensPriv extends ArrayAdapter 
{

	private Activity contexto;
	private ItemListaMp[] items;
	
	/**
	 * getView and the row count both read the array that setItems last set.
	 */
	public AdaptadorMensPriv(Activity context, ItemListaMp[] mensajes) 
	{
		super(context, R.layout.itemlistamp, mensajes);
		contexto = context;
		items = mensajes;
	}
	
	public ItemListaMp[] getItems() 
	{
		return items;
	}

	public void setItems(ItemListaMp[] items) 
	{
		this.items = items;
	}
	
	@Override
	public int getCount() 
	{
		return items.length;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		View item = contexto.getLayoutInflater().inflate(R.layout.itemlistamp, null);
		
		//nombre usuario
		((TextView) item.findViewById(R.id.textUser)).setText(items[pos].getNickUser());
		
		//fecha
		((TextView) item.findViewById(R.id.textFecha)).setText(items[pos].getFecha());
		
		//asunto
		((TextView) item.findViewById(R.id.textAsunto)).setText(items[pos].getAsunto());
		
		//imagen tipo mensaje
		if(items[pos].getTipo()==1)//enviado
		{
			((ImageView) item.findViewById(R.id.imagenMp)).setImageResource(R.drawable.iconompenviado);
		}
		else//recibido
		{
			((ImageView) item.findViewById(R.id.imagenMp)).setImageResource(R.drawable.iconomprecib);
		}
		
		//fondo
		if(items[pos].getLeido()==0)//no leido
		{
			item.findViewById(R.id.layoutMp).setBackgroundResource(R.drawable.fondomp2);
		}
		
		return item;
	}

}
