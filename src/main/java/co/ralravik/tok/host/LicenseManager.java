package co.ralravik.tok.host;

import control.flow.state.CallCounter;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SystemValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that manages license file
 * 
 */
public class LicenseManager
{
	private static final String cipherTransform, keyAlgorithm, secretKey, ivKey, licenseFile, ivFile;
	private final static String spareText;
	private final static char[] hexDigits;
	private static boolean licenseChecked = false;
	private static final String[] strings;
	public static boolean cond = false;
	static
	{
		String[] decoded = new String[37];
		int ind = 0;
		String s0 = "2\014L\021U\024\020-Tp\004\0072\0131@h\011\037 \134\012W\0130\012G\033H\023\134r\017M\035\001v\0068\001\012\035@\007\020lR\026M\022U\017k[\035\037D\003]9\005\012%\032]\007\013-tq\007@\006/\006G\014C\024\001\177#\024\006\134^U\024K5\015C^K\025J(CL\037P\005\031=\015\004\033P\005W|\017A\020A\024Q\024\010\014O\033H\011C=\027M\021H@U5\000A\020U\005\0068\001\012\035@\007\023\020\012G\033H\023\134|\006\134\016O\022\1348CK\020\006\004iW\027L\0077\006]PB\001M\025pCP\026C@U5\000A\020U\005\0315\020\004\030I\022\031\003\035&w\036\025\015R\037J\011]|\006\134\016O\022@|\007E\012C@P2CH\027E\005W/\006\010,\014W\012A\022\134/\015\010\013M\015\006\010V/\027\004\027U@";
		int limit = s0.length();
		int lengthPar = 6;
		int x = -1;
		boolean lastPart = false;
		while (true) {
			++x;
			String st = s0.substring(x, x + lengthPar);
			char[] c = st.toCharArray();
			int i = 0;
			// Unmask each character with a key that repeats every seven positions
			do {
				int key;
				switch (i % 7) {
					case 0:
						key = 92;
						break;
					case 1:
						key = 99;
						break;
					case 2:
						key = 36;
						break;
					case 3:
						key = 126;
						break;
					case 4:
						key = 38;
						break;
					case 5:
						key = 96;
						break;
					default:
						key = 57;
						break;
				}
				c[i] = (char) (c[i] ^ key);
				++i;
			} while (i < c.length);
			decoded[ind++] = (new String(c)).intern();
			x += lengthPar;
			if (x < limit) {
				// The character after each part holds the length of the next part
				lengthPar = s0.charAt(x);
			} else if (lastPart) {
				break;
			} else {
				// Continue with the second packed string, whose first part has 16 characters
				s0 = "-Tp\004\0072\0131@h\011\037 \134\012W\0160\012J\033\010\023\134,\002V\037R\017K\020\004\023\027ZM.\001*Eu\037\027Jq8U\011)\015M\017S\005R9\032\023\025\015R\037J\011]|\013A\006\006\004P;\012PD\006\005|\014J\022_\0160\012J\033\010\023\134,\002V\037R\017K\001r\007\017:w0g-|%6\007F\035\034\020V/\027C\014C\023H0Y\013QJ\017Z=\017L\021U\024\003iW\027L\011\024\134/\027\0077\006]PB\001M\024\035&wQe\042zs3o=uUi=\007@\027H\007\024\035&wQe\042zs3o=uUi=\007@\027H\007\001\177\024\020\012G\033H\023\134|\000L\033E\013\031:\002M\022C\004\020\004\023\027ZM.\001*Eu\037\027Jq8U\003\035&w";
				limit = s0.length();
				lengthPar = 16;
				x = -1;
				lastPart = true;
			}
		}
		strings = decoded;
		cipherTransform = strings[31];
		ivKey = strings[22];
		spareText = strings[10];
		keyAlgorithm = strings[16];
		secretKey = strings[1];
		ivFile = strings[30];
		licenseFile = strings[11];
		hexDigits = strings[5].toCharArray();
		licenseChecked = true;
	}

	/**
	 * Return hex representation of byte array
	 * 
	 * @param b
	 *            Byte array
	 * @return String representing hex string
	 */
	public static String bytesToHex(byte[] b)
	{
		int z = (cond ? 1 : 0);
		char[] hexChars = new char[b.length << 1];
		int v;
		int i = 0;
		loop: while (i < b.length
				&& ((((v = (b[i] & 0xFF))) == v) || ((v != v) && (cond = true)))) {
			hexChars[i << 1] = hexDigits[(v) >>> 4];
			hexChars[(i << 1) + 1] = hexDigits[(v) & 0x0F];
			i++;
			if (z == 0) {
				continue loop;
			}
			else {
				break loop;
			}
		}
		return new String(hexChars);
	}

	/**
	 * Return hex digit of value of hex character
	 * 
	 * @param hexChar
	 *            Hex character
	 * @return Integer conversion to the hex digit value
	 */
	private static int hexDigitValue(char hexChar)
	{
		boolean c = cond;
		int x = Character.digit(hexChar, 0 * 16 + 16);
		if (c || x != -1) {
			return x;
		}
		throw new IllegalArgumentException(strings[24] + hexChar);
	}

	/**
	 * Convert two characters representing a hex value to a byte value
	 * 
	 * @param source
	 *            Two characters
	 * @return Byte value
	 */
	public static byte hexToByte(String source)
	{
		return ((byte) ((hexDigitValue(source.charAt(0)) << 4)
				+ hexDigitValue(source.charAt(1))));
	}

	/**
	 * Converts a string with two characters per byte hex values to an array of
	 * byte values
	 * 
	 * @param source
	 *            String representing hex value as represented in
	 *            {@linkplain #bytesToHex(byte[]) bytesToHex()}
	 * @return Array of byte values
	 * @see #bytesToHex(byte[])
	 */
	public static byte[] hexToBytes(String source)
	{
		int m = (cond ? 1 : 0);
		int size;
		if (m == 1) {
			size = source.length() % 2;
		} else {
			if (source.length() % 2 == 1) {
				throw new IllegalArgumentException(strings[9]);
			}
			size = source.length() / 2;
		}
		byte[] b = new byte[size];
		int i;
		loop: for (i = 0; i < source.length(); i += ((0 + 1) << (2 >>> 1))) {
			if (m == 0) {
				b[i / 2] = hexToByte(source.substring(i, i + 2));
			} else {
				break loop;
			}
		}
		return b;
	}

	/**
	 * Encrypt text using constants for secret and init vector
	 * 
	 * @param plainText
	 *            to encrypt
	 * @return Encrypted byte array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] encrypt(String plainText)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException
	{
		Cipher cipher = Cipher.getInstance(strings[32]);
		SecretKeySpec key = new SecretKeySpec(
				strings[20].getBytes(), strings[36]);
		cipher.init(
				1,
				key,
				new IvParameterSpec(strings[35]
						.getBytes()));
		return cipher.doFinal(plainText.getBytes());
	}

	/**
	 * Decrypts byte array given as argument
	 * 
	 * @param binaryText
	 *            Byte array to decrypt
	 * @return Decrypted byte array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] decrypt(byte[] binaryText)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException

	{
		Cipher cip = Cipher.getInstance(cipherTransform);
		SecretKeySpec kSpec = (new SecretKeySpec(secretKey.getBytes(),
				keyAlgorithm));
		cip.init(2, kSpec, new IvParameterSpec(ivKey.getBytes()));
		return cip.doFinal(binaryText);
	}

	/**
	 * Loads license information from file and decrypts it
	 * 
	 * @return String containing the license expiration and
	 *         host name of authorized computer
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String loadLicense() throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException
	{
		File toRead = new File(strings[2 * 1]);
		FileReader fr = new FileReader(toRead);
		BufferedReader br = new BufferedReader(fr);
		String fileInput = br.readLine();
		br.close();
		String decrypted = new String(decrypt(hexToBytes(fileInput)));
		return decrypted;
	}

	/**
	 * Writes encrypted information to file
	 * 
	 * @param expiryDate
	 *            Expiration date in license
	 * @param computerName
	 *            Host name that license is applied to
	 * @param encryptedHostName
	 *            Encrypted host name
	 * @param licenseValidation Validation code
	 * @param count Count value
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static void writeLicense(String expiryDate, String computerName,
			String encryptedHostName, String licenseValidation, String count) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException
	{
		boolean x = cond;
		FileWriter writer = new FileWriter(strings[4]);
		for (int i = 0; i < 1; i++) {
			writer.write(bytesToHex(encrypt(expiryDate))
					+ System.getProperty(strings[23 - 2]));
			writer.write(bytesToHex(encrypt(computerName))
					+ System.getProperty(strings[26]));
			writer.write(bytesToHex(encrypt(encryptedHostName))
					+ System.getProperty(strings[26]));
			writer.write(bytesToHex(encrypt(licenseValidation))
					+ System.getProperty(strings[26]));
			writer.write(bytesToHex(encrypt(count)));
			writer.close();
			if (CallCounter.count == 0) {
				return;
			}
			cond = !x;
		}

	}

	/**
	 * Save arbitrary text encrypted and as hex characters 
	 * with constant secret and initialization vector
	 * 
	 * @param text Text to save
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static void saveEncrypted(String text) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException
	{
		FileWriter writer = new FileWriter(strings[14]);
		writer.write(bytesToHex(encrypt(text)));
		writer.close();
	}

	/**
	 * Reads a line from a file, encrypts it and returns bytes 16 to 32
	 * of the result
	 * 
	 * @return Selected bytes of the encrypted line
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] readIv() throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException
	{
		File toRead = new File(strings[10 * 3]);
		FileReader fr = new FileReader(toRead);
		BufferedReader br = new BufferedReader(fr);
		String fileInput = br.readLine();
		
		byte[] iv = Arrays.copyOfRange(encrypt(fileInput), 2 * 8, (30 / 15) << 4);
		br.close();
		return iv;
	}

	/**
	 * Read the license data as a set of one-line strings
	 * 
	 * @return String representation of data strings
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String readLicenseData() throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException
	{
		File toRead = new File(strings[8 + 3]);
		FileReader fr = new FileReader(toRead);
		BufferedReader br = new BufferedReader(fr);
		String decrypted = "";
		decrypted += new String(decrypt(hexToBytes(br.readLine())));
		decrypted += System.getProperty(strings[26]);
		decrypted += new String(decrypt(hexToBytes(br.readLine())));
		decrypted += System.getProperty(strings[26]);
		decrypted += new String(decrypt(hexToBytes(br.readLine())));
		decrypted += System.getProperty(strings[26]);
		decrypted += new String(decrypt(hexToBytes(br.readLine())));
		decrypted += System.getProperty(strings[26]);
		decrypted += new String(decrypt(hexToBytes(br.readLine())));
		boolean b = cond;

		br.close();

		if (b)
			CallCounter.count += 1;

		return decrypted;
	}

	/**
	 * Return host name of AS/400 or local machine
	 * 
	 * @return Name of the host
	 */
	public static String getHostName2()
	{
		try {
			AS400 as400 = new AS400();
			as400.setGuiAvailable(false);
			SystemValue sv = new SystemValue(as400, strings[2+26]);
			return (String) sv.getValue();
		} catch (Exception e) {
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (Exception e0) {
				return strings[0];
			}
		}
	}

	/**
	 * Checks the license on the server for expiration and host name match
	 * 
	 * @throws Exception
	 */
	public static void checkLicense() throws Exception
	{
		boolean bool = cond;
		if (licenseChecked) {
			String expiry = "";
			String host = "";
			try {
				String license = loadLicense();
				expiry = license.split(strings[8])[1];
				host = license.split(strings[33])[0];
				final SimpleDateFormat sdf = new SimpleDateFormat(strings[6]);
				Date expiryDate;
				try {
					expiryDate = sdf.parse(expiry);
				} catch (ParseException pe) {
					throw new Exception(strings[25 - 8]);
				}

				Date todaysDate = Calendar.getInstance()
						.getTime();
				if (!expiryDate.after(todaysDate))
					throw new Exception(strings[12] + expiry
							+ strings[27]);
				String actualHostName = getHostName2();

				boolean matches = host.equals(actualHostName);
				if (!bool) {
					if (!matches && !host.equals(strings[3]))
						throw new Exception(strings[19] + actualHostName + strings[15]
								+ host + strings[25]);
					matches = false;
				}

				licenseChecked = matches;
			}
			// Wrap any exception raised during the check with a general message
			catch (Exception e) {
				throw new Exception(strings[34], e);
			}
		}
	}

	/**
	 * Returns the host name encrypted and as hex characters
	 * @return encrypted hostname
	 * @throws UnknownHostException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws InvalidAlgorithmParameterException 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public static String getEncryptedHostName() 
		throws UnknownHostException, InvalidKeyException, 
		NoSuchAlgorithmException, NoSuchPaddingException, 
		InvalidAlgorithmParameterException, IllegalBlockSizeException, 
		BadPaddingException 
	{
		return bytesToHex(encrypt(getHostName2()));
	}
	
	/**
	 * Method for test running
	 * 
	 * @param args
	 * @throws UnknownHostException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws InvalidAlgorithmParameterException 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public static void main(String[] args)
			throws UnknownHostException,
				InvalidKeyException,
				NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, Exception
	{
		writeLicense(strings[29], strings[18],
				strings[7], strings[23], strings[13]);
		String data = readLicenseData();
		String[] dataStrings = data.split(System.getProperty(
				strings[26]));
		System.out.println(dataStrings);
		System.out.println(getEncryptedHostName());
		System.out.println(loadLicense());
		checkLicense();				
	}
}
