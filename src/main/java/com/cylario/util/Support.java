package com.cylario.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;

public class Support {
	/**
	Clase de apoyo. <br><br>
	Provee de métodos varios para realizar funcionalidade auxiliares que se necesitan en la
	aplicación.
	*/
	
	/**
	Convertir a MD5.
	@param code La cadena de caracteres a encriptar.
	@return La cadena encriptada en MD5.
	*/
	public static String encryptMD5(String code)    
	{
	       try {
	           // If the digest fails, the input string is returned unchanged.
	           MessageDigest md = MessageDigest.getInstance("MD5");
	           // getBytes uses the platform default charset, so non-ASCII input hashes by that
	           // charset.
	           byte[] input = code.getBytes();
	           byte[] output = md.digest(input);
	           code = toHexadecimal(output);
	       }
	       catch (Exception ex){}
	
	       return code;
	}
	
	private static String toHexadecimal(byte[] datos)
	{
		String resultado = "";
		ByteArrayInputStream flujo = new ByteArrayInputStream(datos);
				
		int leido = flujo.read();
		String aux;
		boolean ult0 = false;
		
		while(leido != -1)
		{
			// Bytes come out as lowercase hex with a leading zero when needed, e.g. 0x0a gives
			// "0a", so a 16-byte MD5 gives 32 characters.
			aux = Integer.toHexString(leido);
					
			if(aux.length() < 2)
			{
				resultado += "0";
						
				if(aux.length() == 0)
					ult0 = true;
			}
			else
				ult0 = false;
					
			resultado += aux;
					
			leido = flujo.read();
		}
				
		if(ult0)
			resultado = resultado.substring(0,resultado.length()-2) + resultado.charAt(resultado.length()-1);
				
		return resultado;
	}

	/**
	Reemplazar la extensión (junto con el punto) de una cadena de caracteres.
	@param where Cadena cuya extensión será reemplazada.
	@param find No se usa.
	@param replace Cadena que sustituirá a la extensión.
	@return La cadena con la extensión sustituida.
	*/
	public static String replaceLast(String where, String find, String replace){
		// The replacement must bring its own dot, e.g. ("file.txt", _, ".png") gives "file.png".
		// The input must contain a dot, or substring(0,-1) throws.
		String ext=where.substring(where.lastIndexOf(".")+1,where.length());
		String s=where.substring(0,where.lastIndexOf(ext)-1);
		s+=replace;
		return s;
	}
	
	/**
	Obtener la extensión de un fichero.
	@param n El nombre de un fichero del que queremos saber su extensión.
	@return Devuelve la extensión del fichero.
	*/
	public static String getExtension(String n){
		// With no dot, lastIndexOf gives -1 and the whole name is returned. "a.tar.gz" gives "gz".
		return n.substring(n.lastIndexOf(".")+1,n.length());
	}
	
	/**
	Convertir una cadena Base64 en una imagen Bitmap.
	@param encodedString La cadena codificada en Base64 que será convertida en imagen Bitmap.
	@return La imagen Bitmap a partir de la cadena de entrada. Un null si no se puede decodificar la imagen.
	*/
	public static Bitmap StringToBitmap(String encodedString) {
        // Invalid Base64 throws here. Bytes that are not an image make decodeByteArray return
        // null.
        byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
	}
 
	/**
	Convertir un Drawable en cadena Base64.
	@param drawable El Drawable con la imagen Bitmap a convertir en cadena codificada en Base64.
	@return La cadena en Base64 a partir del objeto Drawable.
	*/
	public static String drawableToString (Drawable drawable){
		// Only a BitmapDrawable is accepted; any other Drawable throws ClassCastException.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 80 is lossy and drops transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
	}
	
	/**
	Formatear un tamaño de un fichero.
	Se mostrará en la cadena en relación de su tamaño en bytes, Kb o Mb.
	@param size Es el tamaño en bytes del fichero a formatear.
	@return Devolver la cadena con la relación en Kb o Mb o directamente en bytes.
	*/
	public static String formatSize (String size){
		// Units are decimal and truncated, e.g. 1500 gives "1 Kb" and 2500000 gives "2 Mb".
		// Non-numeric text throws NumberFormatException.
		int nsize=Integer.parseInt(size);
		
		return nsize==0?"Unknown size":
				nsize>=1000?(
							(nsize>=1000000)?
									(nsize/1000000+" Mb"):
										(nsize/1000+" Kb")
									
							):
							nsize+" bytes";
	}

	/**
	Calcular el tiempo hasta una fecha futura.
	@param time Es la Unix time stamp del momento en que un evento va a ser ejecutado.
	@return Es la cadena con la relación del tiempo que debe pasar para la ejecución.
	*/
	public static String getTimeFuture(String time){
		// Times are Unix seconds, and -1 means "Never". A moment already passed gives a negative
		// span, which formatTime shows as "Now".
		long sec=Long.parseLong(time);
		Date date=new Date();
		long actual=date.getTime()/1000;
		String res;
		if (sec==-1)
			res="Never";
		else {
			long tiempo=sec-actual;
			res=formatTime(tiempo);
		}
		return res;
	}

	/**
	Calcular el tiempo de una fecha pasada.
	@param time Es la Unix time stamp del momento en que un evento fue ejecutado.
	@return Es la cadena con la relación del tiempo que ha pasado desde la ejecución.
	*/
	public static String getTimePast(String time){
		long sec=Long.parseLong(time);
		Date date=new Date();
		long actual=date.getTime()/1000;
		String res;
		if (sec==-1)
			res="Never";
		else {
			long tiempo=actual-sec;
			res=formatTime(tiempo);
		}
		return res;
	}

	/**
	Formatea un número que defina segundos en una cadena con legibilidad humana con relación temporal.
	@param tiempo segundos a transformar en tiempo formateado.
	@return la cadena con la relación de tiempo calculada.
	*/
	public static String formatTime (long tiempo){
		int meses,dias,horas,minutos;
		// The month unit is 31 days: 2678400 = 31 × 86400.
		final int ums=2678400, udi=86400, uho=3600, umi=60;
		String res="";
		// Anything under 60 seconds, negatives included, is "Now".
		if (tiempo<umi)
			res="Now";
		else {
			meses=(int) Math.floor(tiempo/ums);
			tiempo%=ums;
			dias=(int) Math.floor(tiempo/udi);
			tiempo%=udi;
			horas=(int) Math.floor(tiempo/uho);
			tiempo%=uho;
			minutos=(int) Math.floor(tiempo/umi);
			// Precision narrows as the span grows: over one month shows months only, over one day
			// shows days only, and over three hours shows hours only. So 9000 s gives "2 hours 30
			// min. ".
			if (meses>1)
				res+=meses+" months";
			else {
				if (meses==1)
					res+=meses+" month ";
				if (dias>1)
					res+=dias+" days ";
				else {
					if (dias==1)
						res+=dias+" day ";
					if (horas>3)
						res+=horas+" hours ";
					else {
						if (horas==1)
							res+=horas+" hour ";
						if (horas>1){
							res+=horas+" hours ";
							// Minutes round down to tens here, e.g. 37 becomes 30.
							minutos-=minutos%10;
							if (minutos>0)
								res+=minutos+" min. ";
						}
						else if (minutos>1)
							res+=minutos+" minutes ";
						else if (minutos==1)
							res+=minutos+" minute";
					}
				}
			}
		}
		return res;
	}
	
	/**
	Codificar una entrada URL con escape de valores desfilados.
	@param input cadena de caracteres que devuelve una URL codificada.
	@return el String como anuncia el método.
	*/
	public static String encodeURL (String input){
        try {
                URL url = new URL(input);
                // The multi-argument URI constructor percent-encodes illegal characters, e.g. a
                // space becomes %20. Port, query and fragment are dropped, and "" is returned on
                // failure.
                URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), null);
                return uri.toURL().toString();
        } catch (URISyntaxException e) {
                e.printStackTrace();
        } catch (MalformedURLException e) {
                e.printStackTrace();
        }
        return "";
   }
	
	/**
	 * This reads up to four bytes big-endian from offset and stops at the array end. {0x01,0x02}
	 * gives 258, and a negative offset gives 0.
	 */
	public static int toInt (byte[] bytes, int offset){
		int ret = 0;
		for (int i = 0; i < 4&&i+offset < bytes.length&&i+offset >= 0; i++) {
			ret <<= 8;
			ret |= (int)bytes[i+offset] & 0xFF;
		}
		return ret;
	}
	
	public static String toHex (String arg){
		String ret="eeeeee"; //En caso de no obtener un retorno válido, ponemos un 'error' por defecto.
		try {
			// The bytes form an unsigned big-endian number padded to at least 40 hex digits, e.g.
			// "A" gives 38 zeros followed by "41", and "" gives 40 zeros.
			ret = String.format("%040x", new BigInteger(1, arg.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return ret;
	}
	
    public static Bitmap getRoundedBitmap(Bitmap inpBitmap,int color) {
        int width;
        int height;
        // The output is a square whose side is the shorter edge.
        if (inpBitmap.getWidth() <= inpBitmap.getHeight()) {
                width = inpBitmap.getWidth();
                height = inpBitmap.getWidth();
        } else {
                width = inpBitmap.getHeight();
                height = inpBitmap.getHeight();
        }
        final android.graphics.Bitmap output = android.graphics.Bitmap
                        .createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        final android.graphics.Canvas canvas = new android.graphics.Canvas(output);

        final android.graphics.Paint paint = new android.graphics.Paint();
        final android.graphics.Rect rect = new android.graphics.Rect(0, 0, width, height);
        final android.graphics.RectF rectF = new android.graphics.RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // A corner radius equal to the side is clamped to half of it, so the shape drawn is a full
        // circle.
        canvas.drawRoundRect(rectF, (float) width, (float) width, paint);

        // SRC_IN keeps the bitmap only where the circle was painted, scaled by the alpha of color.
        // An opaque colour is needed for full opacity.
        paint.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination are the same rect, so the top-left square of the input is kept
        // rather than the centre.
        canvas.drawBitmap(inpBitmap, rect, rect, paint);

        return output;
     }
}
