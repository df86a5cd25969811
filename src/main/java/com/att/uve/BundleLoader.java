/*
 * Reads a raw Android resource into memory and parses it as text: base64 parts separated by "--",
 * made up of a nonce, a salt, one or more blocks and a final checksum. loadBundle fills a byte
 * buffer, passes it to the Bundle constructor, and keeps the result in a field as well as
 * returning it. Read and decode failures are logged and turned into a uveException with
 * uveUnableToParseResourceFile.
 */
package com.att.uve;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

final class BundleLoader {
	/**
	 * Holds the last bundle loaded; each call replaces it.
	 */
	private Bundle bundle;
	
	final Bundle loadBundle(int resId, Context applicationContext)  throws uveException {
		UveLog.logDebug("BundleHandler", "Opening AAP resource");
		Resources res = applicationContext.getResources();
		// try-with-resources closes the stream on success and on error.
		try (InputStream inputStream = res.openRawResource(resId)) {
			// The buffer is sized once from available(), and the loop below stops early if the
			// stream ends first.
			byte[] buffer = new byte[inputStream.available()];
			int pos = 0;

			while (pos < buffer.length) {
				int read;
				// A read may return fewer bytes than requested, so pos advances by the count that
				// actually arrived.
				read = inputStream.read(buffer, pos, buffer.length - pos);
					
				if (read < 0) {
					break;
				} else {
					pos += read;
				}
			}
			bundle = new Bundle(buffer);
		} catch (IOException e) {
			UveLog.logDebugWithTrace("BundleHandler", "Error loading AAP: ", e);
			throw new uveException("Error loading AAP", uveException.uveErrorCodes.uveUnableToParseResourceFile);
		}

		return bundle;
	}
	
	
	final class Bundle {
		byte[] nonce;
		byte[] salt;
		byte[][] blocks;
		byte[] checksum;
		String signedPart=null;
		
		/**
		 * Splits the bundle into its parts and base64-decodes each of them.
		 */
		public Bundle(byte[] buffer) throws uveException{
			String bundleSeparator = "--";
			int pos = 0;
			try{
				// Decoded with the platform default charset; carriage returns are removed so CRLF
				// files split the same way as LF files.
				String bundleString = new String(buffer);
				String sanitizedBundle = bundleString.replace("\r", "");
				// String.split drops trailing empty strings, so a separator at the very end adds
				// no segment.
				String[] segments = sanitizedBundle.split(bundleSeparator);
				
				// Four is the minimum: nonce, salt, at least one block, and the checksum.
				if (segments.length < 4) {
					throw new uveException("Error while parsing AAP bundle", uveException.uveErrorCodes.uveUnableToParseResourceFile);
				}
				
				nonce = new byte[segments[pos].length()];
				nonce = Base64.decode(segments[pos++].getBytes("UTF-8"));
				salt = new byte[segments[pos].length()];
				salt = Base64.decode(segments[pos++].getBytes("UTF-8"));
		
				// Every segment between the salt and the last one is a block; with 5 segments,
				// segments 2 and 3 become blocks and segment 4 is the checksum.
				int blocksLen = segments.length-3;
				blocks = new byte[blocksLen][];
				for (int i=0; i < blocksLen; i++, pos++) {
					blocks[i] = new byte[segments[pos].length()];
					blocks[i] = Base64.decode(segments[pos].getBytes("UTF-8"));
				}
				
				checksum = new byte[segments[pos].length()];
				checksum = Base64.decode(segments[pos].getBytes("UTF-8"));
				signedPart = sanitizedBundle.substring(0, sanitizedBundle.length()-segments[pos].length()+1);
			}catch (IOException e){
				// IOException is reported as B1 and IllegalArgumentException as B2, so the message
				// tells the two failures apart.
				UveLog.logDebugWithTrace("BundleHandler", "Couldn't process the AAP bundle file (B1): ", e);
				throw new uveException("Failed to parse resource file: B1", uveException.uveErrorCodes.uveUnableToParseResourceFile);
			} catch(IllegalArgumentException t){
				UveLog.logDebugWithTrace("BundleHandler", "Couldn't process the AAP bundle file (B2): ", t);
				throw new uveException("Failed to parse resource file: B2", uveException.uveErrorCodes.uveUnableToParseResourceFile);
			}
		}
	}
}
