/*
 * Holds one stream parameter (its content kind, source stream, byte length and the fetch type it
 * must be sent as) and writes it to an OPLRPCOutputStream. get_widthCol predicts the width of the
 * value after conversion. _put sends that width, then a zero byte, then the converted data in
 * chunks of up to 32768 bytes, and ends with a put_rnd_bytes call. Fetch type 15 sends one byte
 * per character and expands raw bytes to hex, while fetch type 16 turns hex text back into raw
 * bytes. Any other fetch type is refused with message 42.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.io.InputStream;

final class OPLStreamSaver
{
   /**
    * Kinds of source content; the switches below handle S_ASCII, S_BINARY and S_UNICODE.
    */
   protected static final int S_ASCII = 1;
   protected static final int S_BINARY = 2;
   protected static final int S_UNICODE = 3;
   protected static final int S_CHARACTER = 4;

   private static final int defaultBufSize = 32768;

   protected int 		typeStream;
   protected InputStream 	stream;
   /**
    * Source length in bytes as read from stream, before any conversion.
    */
   protected int 		length;
   protected int 		fetchType;

   protected OPLStreamSaver (int typeStream, InputStream stream, int length,
	 int fetchType)
   {
      this.typeStream = typeStream;
      this.stream = stream;
      this.length = length;
      this.fetchType = fetchType;
   }

   /**
    * Scales length by how conversion changes the size, then asks Dataset for the width under kind
    * 1 (type 15) or kind 14 (type 16). For 1000 source bytes, type 15 gives 1000 for ASCII, 2000
    * hex characters from binary and 500 characters from Unicode; type 16 gives 500, 1000 and 250
    * bytes.
    */
   protected int get_widthCol ()
      throws IOException
   {
      switch (this.fetchType)
      {
	 case 15:
	    switch (this.typeStream)
	    {
	       case S_ASCII:
		  return Dataset.get_WidthCol (1, this.length);
	       case S_BINARY:
		  return Dataset.get_WidthCol (1, this.length * 2);
	       case S_UNICODE:
		  return Dataset.get_WidthCol (1, this.length / 2);
	    }
	    break;
	 case 16:
	    switch (this.typeStream)
	    {
	       case S_ASCII:
		  return Dataset.get_WidthCol (14, this.length / 2);
	       case S_BINARY:
		  return Dataset.get_WidthCol (14, this.length);
	       case S_UNICODE:
		  return Dataset.get_WidthCol (14, this.length / 4);
	    }
	    break;
	 default:
	    throw new IOException (OPLMessage.getMessage (42));
      }
      // Reached for a stream kind that has no case under the chosen fetch type, such as
      // S_CHARACTER.
      return 0;
   }

   /**
    * Each branch reads until length bytes have arrived or a read returns nothing, then throws
    * message 63 if fewer than length bytes came. The width header goes out before any data, so it
    * must agree with what the loop writes.
    */
   protected void _put (OPLRPCOutputStream os, int padLength)
      throws IOException
   {
      int len, size, count;
      byte[] buf = new byte [defaultBufSize];

      size = 0;
      count = 0;

      switch (this.fetchType)
      {
         case 15:
   	    switch (this.typeStream)
   	    {
      	       case S_ASCII:
   		  len = this.length;
   		  // Under type 15 the header counts padLength extra bytes, and the same padLength goes to
   		  // put_rnd_bytes after the data.
   		  os.putInt (Dataset.get_WidthCol (1, len + padLength));
   		  os.putByte((byte)0);
   		  do {
   		     // want never exceeds the bytes still owed, so the stream is not read past length;
   		     // with length 70000 the requests are 32768, 32768 and 4464.
   		     int want = Math.min (buf.length, this.length - size);
   		     count = this.stream.read (buf,  0, want);
   		     if (count > 0)
   		     {
   			os.write (buf, 0, count);
   			size += count;
   		     }
   		  } while (count > 0 && size < this.length);
   		  if (size != this.length)
   		     throw new IOException (OPLMessage.getMessage (63));
      		  os.put_rnd_bytes (len, padLength);
      	          break;

   	       case S_BINARY:
   	          len = this.length * 2;
   		  os.putInt (Dataset.get_WidthCol (1, len + padLength));
   		  os.putByte((byte)0);
   		  // raw bytes are read into the upper half and expanded to hex from the start
   		  int off = buf.length / 2;
   		  do {
   		     // At most half a buffer is read, so its hex form, twice as long, fits in the whole
   		     // buffer: 16384 raw bytes become 32768 hex characters.
   		     int want = Math.min (off, this.length - size);
   		     count = this.stream.read (buf,  off, want);
   		     if (count > 0)
   		     {
   			if (!OPLDataConvert.Bin2Hex (buf,  off, count, buf,  0))
   			   throw new IOException (OPLMessage.getMessage (44));
   			os.write (buf, 0, count * 2);
   			size += count;
   		     }
   		  } while (count > 0 && size < this.length);
   		  if (size != this.length)
   		     throw new IOException (OPLMessage.getMessage (63));
      		  os.put_rnd_bytes (len, padLength);
      	          break;

   	      case S_UNICODE:
	         len = this.length / 2;
   		 os.putInt (Dataset.get_WidthCol (1, len + padLength));
   		 os.putByte((byte)0);
   		 do {
   		   int want = Math.min (buf.length, this.length - size);
   		   // readNBytes fills the request unless the stream ends, so when length is even each
   		   // chunk holds whole two-byte characters and no character is split between chunks.
   		   count = this.stream.readNBytes (buf,  0, want);
   		   if (count > 0)
   		   {
   		      // The conversion runs in place and keeps one byte per two-byte character, so the
   		      // output is count / 2 bytes.
   		      OPLDataConvert.Uni2Ascii (buf, count, buf,  0);
   		      os.write (buf, 0, count / 2);
   		      size += count;
   		   }
   		 } while (count > 0 && size < this.length);
   		 if (size != this.length)
   		    throw new IOException (OPLMessage.getMessage (63));
      		 os.put_rnd_bytes (len, padLength);
      	 	 break;
   	    }
   	    break;

         case 16:
            switch (this.typeStream)
   	    {
      	       case S_ASCII:
   		  // Type 16 ignores padLength: the header uses the converted length alone, and
   		  // put_rnd_bytes gets 0.
   		  len = this.length / 2;
   		  os.putInt (Dataset.get_WidthCol (14, len));
   		  os.putByte((byte)0);
   		  do {
   		     int want = Math.min (buf.length, this.length - size);
   		     // Full chunks from readNBytes keep each hex digit pair together across chunk
   		     // boundaries, since 32768 is even.
   		     count = this.stream.readNBytes (buf,  0, want);
   		     if (count > 0)
   		     {
   			try {
   			   // This also runs in place: two hex digits become one byte, which is why only count
   			   // / 2 bytes are written.
   			   OPLDataConvert.Hex2Bin (buf, count, buf,  0);
   			} catch (DataConvertException dce) {
   			   throw new IOException (dce.toString ());
   			}
   			os.write (buf, 0, count / 2);
   			size += count;
   		     }
   		  } while (count > 0 && size < this.length);
   		  if (size != this.length)
   		     throw new IOException(OPLMessage.getMessage (63));
      		  os.put_rnd_bytes (len, 0);
      	          break;

   	       case S_BINARY:
   		  // Raw bytes pass through unchanged under type 16.
   		  len = this.length;
   		  os.putInt (Dataset.get_WidthCol (14, len));
   		  os.putByte((byte)0);
   		  do {
   		     int want = Math.min (buf.length, this.length - size);
   		     count = this.stream.read (buf,  0, want);
   		     if (count > 0)
   		     {
   			os.write (buf, 0, count);
   			size += count;
   		     }
   		  } while (count > 0 && size < this.length);
   		  if (size != this.length)
   		     throw new IOException (OPLMessage.getMessage (63));
      		  os.put_rnd_bytes (len, 0);
      	          break;

   	       case S_UNICODE:
   		  len = this.length / 4;
   		  os.putInt (Dataset.get_WidthCol (14, len));
   	 	  os.putByte((byte)0);
   		  do {
   		     int want = Math.min (buf.length, this.length - size);
   		     // 32768 is a multiple of four, so a full chunk never splits a four-byte group between
   		     // reads.
   		     count = this.stream.readNBytes (buf,  0, want);
   		     if (count > 0)
   		     {
   			try {
   			   // Each output byte comes from four input bytes, that is two two-byte hex digits, so
   			   // count / 4 bytes are written.
   			   OPLDataConvert.UHex2Bin (buf, count, buf,  0);
   			} catch (DataConvertException dce) {
   			   throw new IOException (dce.toString ());
   			}
   			os.write (buf, 0, count / 4);
   			size += count;
   		     }
   		  } while (count > 0 && size < this.length);
   		  if (size != this.length)
   		     throw new IOException (OPLMessage.getMessage (63));
      		  os.put_rnd_bytes (len, 0);
      	          break;
   	    }
 	    break;

	 // An unknown fetch type fails before anything is written.
	 default:
	    throw new IOException (OPLMessage.getMessage (42));
      }
   }
}
