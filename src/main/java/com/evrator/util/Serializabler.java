/*
 * Converts objects to and from Java serialization bytes, with Base64 text without line wraps as
 * the string form, and the string methods delegate to the byte methods. Caught I/O, stream-format
 * and class-lookup errors are printed and swallowed. Serializing then returns an empty array and
 * deserializing returns null, so callers cannot tell such a failure from a serialized null.
 */
package com.evrator.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class Serializabler {

	public static String toString(Object object) {
		return Base64.encodeToString(toBytes(object), Base64.NO_WRAP);
	}

	public static byte[] toBytes(Object object) {
		// Stays empty if writing fails, for example when the object graph holds a non-serializable
		// value.
		byte[] bytes = new byte[0];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(object);
			bytes = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
			try {
				bos.close();
			} catch (IOException ex) {
			}
		}
		return bytes;
	}

	public static Object toObject(String serialized) {
		Object object = null;
		try {
			// Malformed Base64 raises IllegalArgumentException, which is caught below and leaves
			// the result null.
			byte[] decoded = Base64.decode(serialized, Base64.NO_WRAP);
			object = toObject(decoded);
		}
		catch(IllegalArgumentException ex){}
		return object;
	}

	public static Object toObject(byte[] bytes) {
		Object object = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInput in = null;
		try {
			in = new ObjectInputStream(bis);
			object = in.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch(StreamCorruptedException e){
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				bis.close();
			} catch (IOException ex) {
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
			}
		}
		return object;
	}
}
