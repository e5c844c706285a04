package ru.evvalin.archmage.model.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	
	private final static String DEFAULT_ENCODING = "UTF-8";
	
	private final static int DEFAULT_BUFFER_SIZE = 16192;
	
	/**
	 * Прочитать файл в память
	 * 
	 * @param target
	 *            файл объект
	 * @return прочитанные данные в памяти
	 * @throws IOException
	 *             выкидывается эссэссионка в случае проблем
	 */
	public static String readFile(File target) throws IOException {
		// The second close below is on a stream that readStream has already closed.
		if (!target.canRead()) {
			throw new IOException("File cant be readed");
		}

		FileInputStream stream = new FileInputStream(target);
		String result = readStream(stream);
		stream.close();
		return result;
	}
	
	/**
	 * Closes the stream even when decoding fails, so the caller must not reuse it.
	 */
	public static String readStream(InputStream stream) throws IOException {
		try {			
			return asString(stream, DEFAULT_ENCODING);
		} finally {
			stream.close();
		}
	}
	
	
	/**
	 * Прочитать файл в память
	 * 
	 * @param location
	 *            путь к файлу
	 * @return прочитанные данные в памяти
	 * @throws IOException
	 *             выкидывается эссэссионка в случае проблем
	 */
	public static String readFile(String location) throws IOException {
		return readFile(new File(location));
	}
	
	
	
	/**
	 * Получить список файлов по маске
	 * 
	 * @param location
	 *            путь к папке
	 * @return массив файлов
	 * @throws IOException
	 *             выкидывается эссэссионка в случае проблем
	 */
	public static File[] fileList(String location, FilenameFilter fileFilter) throws IOException {
		File dir = new File(location);
		File[] fileList = null;

		// Returns null, not an empty array, when location is not a directory; listFiles also
		// returns null on an I/O error.
		if (dir.isDirectory()) {
			if (fileFilter != null)
				fileList = dir.listFiles(fileFilter);
			else
				fileList = dir.listFiles();
		}
		return fileList;
	}
	
	/**
	 * Записать данные в файл
	 * 
	 * @param target
	 *            файл куда надо записать данные
	 * @param buffer
	 *            данные для записи
	 * @param flag
	 *            флаг дозаписи == true - добавить в конец,
	 *            иначе перезаписать существующий файл
	 * @throws IOException
	 *             выкидывается эссэссионка в случае проблем
	 */
	public static void writeFile(File target, byte[] buffer, boolean flag)
			throws IOException {

		// Missing parent directories are created only when the file does not exist yet. A bare
		// file name has no parent and resolves against the working directory.
		if (!target.exists()) {
			File parentDir = target.getParentFile();
			if (parentDir != null)
				parentDir.mkdirs();
			target.createNewFile();
		}
		// flag true appends to the end; false truncates and overwrites.
		FileOutputStream stream = new FileOutputStream(target, flag);
		try {
			stream.write(buffer);
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Записать данные в файл
	 * 
	 * @param fileName
	 *            файл куда надо записать данные
	 * @param buffer
	 *            данные для записи
	 * @param flag
	 *            флаг дозаписи == true - добавить в конец,
	 *            иначе перезаписать существующий файл
	 * @throws IOException
	 *             выкидывается эссэссионка в случае проблем
	 */
	public static void writeFile(String fileName, byte[] buffer, boolean flag) throws IOException {
		writeFile(new File(fileName), buffer, flag);
	}
	
	/**
	 * Возвращает все содержимое потока какстроку в указанной кодировке
	 * @param stream поток чтения
	 * @param encoding кодировка в которой интерпритировать поток
	 * @return строку с содержимым потока
	 * @throws IOException
	 */
	public static String asString(InputStream stream, String encoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Passing true closes the ByteArrayOutputStream, which has no effect on it, so toString
		// below still sees every byte.
		copy(stream, out, true);
		// An unknown encoding name raises UnsupportedEncodingException.
		String res = out.toString(encoding);
		out.reset();
		out.close();
		return res;
	}
	
	/**
	 * Читать данные из потока в поток
	 * @param input входной поток
	 * @param output поток, куда записать данные. Если имеется
	 * 	null, то данные будут прочитанны, но не будут куда-то записаны
	 * @param flag - закрывать ли поток <code>output</code>
	 * @return количество байт скопированных
	 * @throws IOException
	 */
	public static long copy(InputStream input, OutputStream output, boolean flag) throws IOException {
		// Each call allocates its own buffer, so concurrent copies share no state.
		return copy(input, output, flag, new byte[DEFAULT_BUFFER_SIZE]);
	}
	
	/**
	 * Читать данные из потока в поток в указанный буффер
	 * @param input входной поток
	 * @param output выходной поток куда копировать данные
	 * @param flag - закрывать ли поток <code>output</code>
	 * @param buffer буфер чтения. В него будет скинуто все что читается.
	 * @return количество скопированных байт
	 * @throws IOException
	 */
	public static long copy(InputStream input, OutputStream output, boolean flag, byte[] buffer)
			throws IOException {
		long count = 0;
		int n = 0;
		try {
			// A read of zero bytes is skipped, and only -1 ends the loop. With a null output the
			// stream is drained and counted only.
			while (true) {
				n = input.read(buffer);
				if(n == -1)
					break;
				
				if(n > 0) {
					count += n;
					if(output != null)
						output.write(buffer, 0, n);
				}
			}
			if(output != null) {
				if(flag)
					output.close();
				else
					output.flush();
				// Nulling both references tells the finally block they are already handled, so
				// nothing is closed twice.
				output = null;
			}
			input.close();
			input = null;
			return count;
		} finally {
			// Close failures are swallowed so that an exception from reading or writing is the one
			// that propagates. The input is closed even when flag is false.
			try {
				if(input != null)
					input.close();
			} catch(Throwable t) {}
			try {
				if(flag && output != null)
					output.close();
			} catch(Throwable t) {}
		}
	}
}
