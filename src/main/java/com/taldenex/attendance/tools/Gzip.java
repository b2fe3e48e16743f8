package com.taldenex.attendance.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {
	/**
	 * 
	 * 解压gzip文件到指定文件，成功之后删除源文件
	 * 
	 *
	 * @param referFile
	 * @param outFile
	 * @return 解压成功时为true；失败时源文件保留
	 */
	public static boolean ungzipFile(File referFile,File outFile){
		// A 1,024,000-byte buffer is allocated on every call.
		byte[] buff = new byte[1024000];  
		try (FileInputStream fis = new FileInputStream(referFile);
			 FileOutputStream fos = new FileOutputStream(outFile);
			 //获取GZip流对象  
			 InputStream is = new GZIPInputStream(fis)) {
			int count = 0;  
			while((count=is.read(buff)) != -1) {  
				fos.write(buff, 0, count);  
			}  
			fos.flush();  
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
	    // The source is deleted only after decompression succeeded.
	    referFile.delete();
	    return true;
	}

	/**
	 * gzip压缩文件
	 * @param referFile
	 * @param outFile
	 */
	public static void gzipFile(File referFile,File outFile){
		//定义数组  
		byte[] buff = new byte[1024000]; 
		
		try (FileInputStream fis = new FileInputStream(referFile);
			 FileOutputStream fos = new FileOutputStream(outFile);
			 //获取GZip流对象  
			 GZIPOutputStream gzipStream = new GZIPOutputStream(fos)) {
			int count = 0;  
			while((count=fis.read(buff)) != -1) {  
				gzipStream.write(buff, 0, count);  
			}  
			// Closing the gzip stream at the end of the try writes the gzip trailer and also closes fos.
			gzipStream.flush();  
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 /*
     * 解压缩功能.解压指定的gzip文件，以UTF-8文本返回其内容
     *
     * @param file 压缩文件，为null时返回null
     * @throws IOException
     */
    public static String unCompress(File file) throws IOException {
        // A null file returns null. I/O errors propagate here, unlike the two methods above, which
        // print them.
        if (file == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(file);
             GZIPInputStream ginzip = new GZIPInputStream(fis)) {
            byte[] buffer = new byte[256];
            int offset = -1;
            // read returns -1 at the end of the compressed data.
            while ((offset = ginzip.read(buffer)) >= 0) {
                out.write(buffer, 0, offset);
            }
        }
        // The decompressed bytes are decoded as UTF-8.
        return out.toString("UTF-8");
    }
}
