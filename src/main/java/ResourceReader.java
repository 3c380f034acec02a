/*
 * Loads bytes of a ".vth" class-path resource into memory and reads them back through a cursor.
 * The constructor skips the stream to the given offset and reads length bytes, or first a 3-byte
 * little-endian length when length is zero; position starts at 0 whatever offset was skipped.
 */
import java.io.InputStream;

public final class ResourceReader 
{
	public byte[] data;
	public int position, length;
	
	public ResourceReader(String path,int position, int length) 
	{
		this.position = 0;
		this.length = length;
		
		try 
		{
			InputStream is = getClass().getResourceAsStream("/" + path + ".vth");
			is.skip(position);
			
			// a zero length means a 24-bit little-endian length prefix follows
			if( length == 0 ) 
			{
				length = (is.read() & 0xFF) | ((is.read() & 0xFF)<< 8) | ((is.read() & 0xFF) << 16);	
				this.length = length;
			} 
			
			data = new byte[this.length];
			for( int i = 0; i < this.length; i++ )
				data[i] = (byte)is.read();
			
			is.close();
		} 
		catch( Exception ex ) 
		{
		}
	}
	
	public final void skip(int offset) 
	{
		position += offset;
	}
	
	public final byte readByte() 
	{
		return data[position++];
	}
	
	public final int readInt() 
	{
		byte b0 = data[position++];
		byte b1 = data[position++];
		byte b2 = data[position++];
		byte b3 = data[position++];
		
		return (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | b0 & 0xFF;
	}
	
	public final String readString() 
	{
		String s = "";
		int b;
		
		do
		{
			b = data[position++] & 0xFF;
			if (b != 0 )
			{
				// Stored characters are inverted: byte 0xBE gives 255 - 190 = 65, 'A'. A zero byte
				// ends the string and is consumed.
				b = (char)(255 - (b & 0xFF)); 
				s += (char)b;
			}
		} while( b != 0 );
		
		return s;
	}
}
