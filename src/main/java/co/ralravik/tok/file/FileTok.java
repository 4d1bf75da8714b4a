package co.ralravik.tok.file;

import control.flow.state.CallCounter;

import co.ralravik.fpe.domain.alphabet.BasicNumbers;
import co.ralravik.tok.encryptor.Encryptor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileTok {

  private static final Logger logger;
  private static String padding = "";
  private static int padWidth = 0;
  private static final String[] strings;

  static {
    String[] decoded = new String[11];
    int count = decodePacked("Xt\031\020,h\001BsZ<\020L/| \036u\016U=y=\023:\020\000n\020v^N!{,\024<\004_*0/\0239\033\007\023\027V+D&\021\001y\001x\001y\012=\033[*u;T!\006N\030\020,h\001BsZ!\021Q+~ \000<\020]nv(\0239\033^", '\u0002', decoded, 0);
    decodePacked(" \015_<>-\023'\042\020,h\001BsZ!\021Q+~ \000<\020]n`&\011<\012S!~:Z3\037S\042u-", '\b', decoded, count);
    strings = decoded;
    logger = LogManager.getLogger(strings[3]);
  }

  // Splits a packed string into chunks, each prefixed by its length except the first one.
  private static int decodePacked(String packed, int firstLength, String[] out, int count) {
    int length = packed.length();
    int chunkLength = firstLength;
    int index = -1;
    while (true) {
      index++;
      out[count++] = xorDecode(packed.substring(index, index + chunkLength));
      index += chunkLength;
      if (index >= length) {
        return count;
      }
      chunkLength = packed.charAt(index);
    }
  }

  private static String xorDecode(String chunk) {
    char[] chars = chunk.toCharArray();
    int position = 0;
    do {
      int mask;
      switch (position % 7) {
        case 0:
          mask = 85;
          break;
        case 1:
          mask = 126;
          break;
        case 2:
          mask = 58;
          break;
        case 3:
          mask = 78;
          break;
        case 4:
          mask = 16;
          break;
        case 5:
          mask = 73;
          break;
        default:
          mask = 122;
          break;
      }
      chars[position] = (char) (chars[position] ^ mask);
      position++;
    } while (position < chars.length);
    return new String(chars).intern();
  }

  private static void printLine(String message) {
    System.out.println(message);
  }

  public static String pad(String current) {
    if (padWidth > 0) {
      String format = "%" + padWidth + "s";
      String padded = String.format(format, current);
      return padded.substring(0, padded.length() - current.length()).replace(" ", padding) + current;
    }
    return current;
  }

  private static String toSplitRegex(String separator) {
    if (callCount != 0) {
      return separator;
    }
    String regex;
    if (separator.equals("|")) {

      regex = "\\" + separator;
    } else {

      regex = separator;
    }
    return regex;
  }

  private static void encryptNamedColumns(List<String> lines, String delimeter, String columns, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, Exception {
    String[] split = columns.split(strings[6]);
    int headersLine = 0;

    for (String colName : split) {

      String[] header = lines.get(headersLine).split(toSplitRegex(delimeter));
      List<String> headers = Arrays.asList(header);
      int index = headers.indexOf(colName);

      boolean isValid = index != -1;
      if (isValid) {
        int startLine = headersLine == -1 ? 0 : headersLine + 1;

        for (int lineNumber = startLine; lineNumber < lines.size(); lineNumber++) {
          String current = lines.get(lineNumber);
          
          String[] lineCells = current.split(toSplitRegex(delimeter), -1);
          try {
            String toEnc = pad(lineCells[index]);
            String enc = Encryptor.encryptOrDecrypt(transformation, toEnc);
            lineCells[index] = enc;
          } catch (InvalidKeyException e) {
            throw e;
          }
          lines.set(lineNumber, String.join(delimeter, lineCells));
        }
      }
    }
  }

  private static void encryptNumberedColumns(List<String> lines, String delimeter, String columns, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, Exception {
    String[] split = columns.split(strings[4]);

    for (String colNum : split) {

      int index = Integer.parseInt(colNum);

      for (int lineNumber = 0; lineNumber < lines.size(); lineNumber++) {
        String current = lines.get(lineNumber);
        
        String[] lineCells = current.split(toSplitRegex(delimeter), -1);
        try {
          String toEnc = pad(lineCells[index]);
          String enc = Encryptor.encryptOrDecrypt(transformation, toEnc);
          lineCells[index] = enc;
        } catch (InvalidKeyException e) {
          throw e;
        }
        lines.set(lineNumber, String.join(delimeter, lineCells));
      }
    }
  }

  private static void encryptRanges(List<String> lines, String positions, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, Exception {
    String[] split = positions.split(strings[4]);

    for (String pos : split) {

      String[] parts = pos.split(strings[5]);
      
      if (parts.length == 2) {
        String current;
        int pos1 = Integer.parseInt(parts[0]);
        int pos2 = Integer.parseInt(parts[1]);

        for (int lineNumber = 0; lineNumber < lines.size(); lineNumber++) {
          current = lines.get(lineNumber);
          
          String mid = current.substring(pos1, pos2 + 1);
          String postEnc = Encryptor.encryptOrDecrypt(transformation, mid);
          lines.set(lineNumber, lines.get(lineNumber).substring(0, pos1) + postEnc + lines.get(lineNumber).substring(pos2 + 1));
        }
      } else if (parts.length == 5) {

        int targetStart = Integer.parseInt(parts[0]);
        int targetEnd = Integer.parseInt(parts[1]);
        int checkStart = Integer.parseInt(parts[2]);
        int checkEnd = Integer.parseInt(parts[3]);
        String checkString = parts[4];
        for (int lineNumber = 0; lineNumber < lines.size(); lineNumber++) {
          if (checkString.equals(lines.get(lineNumber).substring(checkStart, checkEnd + 1))) {
            String mid = lines.get(lineNumber).substring(targetStart, targetEnd + 1);
            String postEnc = Encryptor.encryptOrDecrypt(transformation, mid);
            lines.set(lineNumber, lines.get(lineNumber).substring(0, targetStart) + postEnc + lines.get(lineNumber).substring(targetEnd + 1));
          }
        }
      } else {

        throw new Exception(strings[1] + pos);
      }
    }
  }

  private static byte[] linesToBytes(List<String> lines) {
    StringBuffer buff = new StringBuffer();
    for (String line : lines) {
      buff.append(line + strings[0]);
    }
    return buff.toString().getBytes();
  }

  public static void processFile(String inputFile, String outputFile, String delimeter, String columns, String transformation) throws Exception {
    try {
      printLine(System.getProperty(strings[9]));
      Charset charset = StandardCharsets.UTF_8;
      Path path = Paths.get(inputFile);
      List<String> lines = Files.readAllLines(path, charset);
      FileTok.encryptNamedColumns(lines, delimeter, columns, transformation);
      try (FileOutputStream fileOutputStream = new FileOutputStream(new File(outputFile));
              BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(fileOutputStream, charset));) {
        for (String line : lines) {

          bfw.write(line);
          bfw.newLine();
        }
      } catch (IOException e) {
        throw e;
      }
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);

      throw e;
    }
  }

  public static void tokCol(byte[] in, String outFile, String delim, String cols, String transformation) throws Exception {
    try {
      InputStream is = new ByteArrayInputStream(in);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptNamedColumns(lines, delim, cols, transformation);
      try (FileOutputStream fileOutputStream = new FileOutputStream(new File(outFile));
              BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));) {
        for (String line : lines) {

          bfw.write(line);
          bfw.newLine();
        }
      } catch (IOException e) {
        throw e;
      }
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);

      throw e;
    }
  }

  public static byte[] tokCol(String inFile, String delim, String cols, String transformation) throws Exception {
    byte[] b;
    try {
      InputStream is = new ByteArrayInputStream(Files.readAllBytes(Paths.get(inFile)));
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptNamedColumns(lines, delim, cols, transformation);
      b = FileTok.linesToBytes(lines);
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);
      throw e;
    }
    if (CallCounter.count != 0) {
      callCount++;
    }
    return b;
  }

  public static byte[] tokCol(byte[] in, String delim, String cols, String transformation) throws Exception {
    byte[] b;
    try {
      InputStream is = new ByteArrayInputStream(in);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptNamedColumns(lines, delim, cols, transformation);
      b = FileTok.linesToBytes(lines);
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);
      throw e;
    }
    return b;
  }

  public static void tokColNum(byte[] in, String outFile, String delim, String cols, String transformation) throws Exception {
    try {
      InputStream is = new ByteArrayInputStream(in);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptNumberedColumns(lines, delim, cols, transformation);
      try (FileOutputStream fileOutputStream = new FileOutputStream(new File(outFile));
              BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));) {
        for (String line : lines) {

          bfw.write(line);
          bfw.newLine();
        }
      } catch (IOException e) {
        throw e;
      }
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);

      throw e;
    }
  }

  public static byte[] tokColNum(byte[] in, String delim, String cols, String transformation) throws Exception {
    byte[] b;
    try {
      InputStream is = new ByteArrayInputStream(in);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptNumberedColumns(lines, delim, cols, transformation);
      b = FileTok.linesToBytes(lines);
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);
      throw e;
    }
    return b;
  }

  public static byte[] tokColNum(String inFile, String delim, String cols, String transformation) throws Exception {
    byte[] b;
    try {
      InputStream is = new ByteArrayInputStream(Files.readAllBytes(Paths.get(inFile)));
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptNumberedColumns(lines, delim, cols, transformation);
      b = FileTok.linesToBytes(lines);
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);
      throw e;
    }
    if (callCount != 0) {
      CallCounter.count++;
    }
    return b;
  }

  public static void tokColPos(byte[] in, String outFile, String pos, String transformation) throws Exception {
    try {
      InputStream is = new ByteArrayInputStream(in);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptRanges(lines, pos, transformation);
      try (FileOutputStream fileOutputStream = new FileOutputStream(new File(outFile));
              BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));) {
        for (String line : lines) {

          bfw.write(line);
          bfw.newLine();
        }
      } catch (IOException e) {
        throw e;
      }
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[10], e);

      throw e;
    }
  }

  public static byte[] tokColPos(byte[] in, String pos, String transformation) throws Exception {
    byte[] b;
    try {
      InputStream is = new ByteArrayInputStream(in);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptRanges(lines, pos, transformation);
      b = FileTok.linesToBytes(lines);
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);
      throw e;
    }
    return b;
  }

  public static byte[] tokColPos(String inFile, String pos, String transformation) throws Exception {
    byte[] b;
    try {
      InputStream is = new ByteArrayInputStream(Files.readAllBytes(Paths.get(inFile)));
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      List<String> lines = br.lines().collect(Collectors.toList());
      FileTok.encryptRanges(lines, pos, transformation);
      b = FileTok.linesToBytes(lines);
    } catch (Exception e) {
      printLine(e.toString());
      logger.error(strings[8], e);
      throw e;
    }
    return b;
  }

  public static void writeHeader() {
    try (FileOutputStream fileOutputStream = new FileOutputStream(new File(strings[7]));
            BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));) {
      bfw.write(strings[2]);
      bfw.newLine();
    } catch (IOException e) {
    }
  }

  public static void initBasicNumbers() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
    BasicNumbers fpeBasicNumber = new BasicNumbers();
    Encryptor.setFPE(Encryptor.createFpe(fpeBasicNumber));
  }

  public static void initPadding(String padChar, String padSize) {
    FileTok.padding = padChar;
    FileTok.padWidth = Integer.parseInt(padSize);
  }

  public static void main(String[] args) throws Exception {
    BasicNumbers fpeBasicNumber = new BasicNumbers();
    Encryptor.setFPE(Encryptor.createFpe(fpeBasicNumber));
  }
  public static int callCount = 0;
}
