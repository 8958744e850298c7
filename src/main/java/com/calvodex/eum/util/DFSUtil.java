/*
 * Wraps a pooled distributed file system client in static helpers that store, overwrite, read,
 * list and delete files and blocks for a user. Every public operation first calls
 * isDFSServiveAvail, which reads a shared flag. checkDFSServiceAvailability sets that flag from
 * two properties files under the eum.home directory and from a TCP probe of a name node. While the
 * flag is false, operations return null, false or nothing. Each operation borrows a client with
 * getDFSClient and gives it back with returnDFSClient in a finally block, and writes update byte
 * and file counters kept in a cache class loaded by reflection.
 */
package com.calvodex.eum.util;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class DFSUtil {
    /**
     * Tag passed as the first argument to every EUMLog.log call in this class.
     */
    public static String		mod				= "DFSUTIL";
    /**
     * Service name passed with the user id to the client pool, so borrowed clients are keyed by
     * both values.
     */
    public static String serviceName = "site24x7";
    /**
     * Shared availability flag read by every DFS operation here; it starts true,
     * checkDFSServiceAvailability overwrites it, and once false it stays false until a later
     * re-check succeeds.
     */
    public static boolean dfsServiceAvail = true;
    /**
     * Milliseconds of the last re-check; this initializer runs before the static block below, so
     * the first one-minute window is measured from class load.
     */
    public static long lastCheckedTime = System.currentTimeMillis();
    /**
     * Cached result of getMemCacheUtil; it stays null until that class loads successfully.
     */
    public static Class memCacheUtil = null;
    static {
	{
	    // Runs once when the class is loaded, so the flag already reflects configuration and the
	    // probe result before any static method here runs.
	    EUMLog.log(mod,": DFSUTIL: checkDFSServiceAvailability from static block");
	    checkDFSServiceAvailability();
	}
    }

    public DFSUtil() {
    }

    public static void main(String args[]) {
    }

    public static boolean isDFSServiveAvail()
    {
	if(!dfsServiceAvail)
	{
		EUMLog.log(mod,": DFSUTIL: checkDFSServiceAvailability from isDFSServiveAvail dfsServiceAvail="+dfsServiceAvail+" ,lastCheckedTime="+lastCheckedTime+", curr="+System.currentTimeMillis()+",diff="+((System.currentTimeMillis()/1000-lastCheckedTime/1000)));
	}
	// re-check an unavailable service at most once a minute
	if(!dfsServiceAvail && (System.currentTimeMillis()/1000-lastCheckedTime/1000)>=60)
	{
		// Seconds are compared after integer division, so with the last check at 100.9 s, a call
		// at 160.0 s gives 160-100=60 and re-checks, while one at 159.9 s gives 59 and does not.
		// The timestamp is updated before the probe, so the next window starts even when the probe
		// fails.
		lastCheckedTime = System.currentTimeMillis();
		checkDFSServiceAvailability();
	}
	return dfsServiceAvail;
    }

    /**
     * Recomputes dfsServiceAvail from configuration. A missing or empty first properties file
     * leaves the flag unchanged. An explicit false value skips the network probe. Otherwise, if
     * the flag is still true, the outcome of a TCP connect to the configured name node decides it.
     */
    public static void checkDFSServiceAvailability()
    {
	EUMLog.log(mod," SERVER DIR="+System.getProperty("eum.home"));	
	 Properties props = new Properties();
	 FileInputStream fi = null;
	 try
	 {
		File f= new File(System.getProperty("eum.home") + File.separator + "conf"+File.separator+"site24x7.properties");
		if(f.exists() && f.length()>0)
		{
  			fi = new FileInputStream(f);
			props.load(fi);
			String str = props.getProperty("dfsServiceAvail");
			if(str!=null)
			{
				// Boolean.parseBoolean treats any text other than a case-insensitive "true" as
				// false, so a value such as "yes" disables DFS.
				dfsServiceAvail = Boolean.parseBoolean(str);
			}
			if(dfsServiceAvail)
			{
				f= new File(System.getProperty("eum.home") + File.separator + "conf"+File.separator+"dfs.properties");
				// The first stream is closed before fi is reassigned, because the finally block
				// can only close the stream fi holds at the end.
				fi.close();
				fi = new FileInputStream(f);
				Properties dfsProps = new Properties();
				dfsProps.load(fi);
				// The name node address is read as host:port, with NN11 taking precedence over
				// NN1; for "node1:9000" the split gives domain "node1" and port 9000.
				str = dfsProps.getProperty("NN11");
				String domain = null;
				int port = 0;
				if(str!=null)
				{
					domain = str.split(":")[0];
					port = Integer.parseInt(str.split(":")[1]);
					dfsServiceAvail = checkPort(domain,port);
				}
				else
				{
					str = dfsProps.getProperty("NN1");
					domain = str.split(":")[0];
					port = Integer.parseInt(str.split(":")[1]);
					dfsServiceAvail = checkPort(domain,port);
				} 
			}
		}
	 }
	 catch(Exception e)
	 {
		// Any failure in reading or parsing lands here and leaves dfsServiceAvail at the value it
		// already had, for example a missing NN1 key or a port that is not a number.
		EUMLog.log(mod,": DFSUTIL: site24x7.properties read file excep=" + Util.getStackTrace(e));
	 }
	finally
	{
		// Logs the final flag value on every path, including after an exception.
		EUMLog.log(mod,": DFSUTIL: dfsServiceAvail="+dfsServiceAvail);
		try
		{
			if(fi!=null)
			{
				fi.close();
			}
		}
		catch(IOException e)
		{
			EUMLog.log(mod,"checkDFSServiceAvailability in final excep=" + Util.getStackTrace(e));
		}
	}
    }

    /**
     * Overwrites the given block with the content of the file.
     *
     * @return the block id and file path, or null if the write fails or no DFS client could be used
     */
    public static Hashtable overWriteFileInDFS(String userID,String filePath,String blockId,File file) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , overWriteFileInDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        EUMLog.log(mod,userID+",overWriteFileInDFS Recvd userid=" + userID + " , filepath=" + filePath+",blockId="+blockId+" ,fileName="+file.getName()+", fileExists="+file.exists());
        Hashtable response = new Hashtable();
        DFSClient dfsc = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        try {
            String fileName = file.getName();
	    // The file's own name is appended to filePath with no separator, so a directory path must
	    // end with one: "img/" plus "a.png" gives "img/a.png", and that joined path is what the
	    // response reports.
	    filePath = filePath+fileName;
            dfsc = getDFSClient(userID);
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            byte[] data = new byte[4096];
	    // Unlike storeFileInDFS, this path never calls incrementFileCount. An overwrite therefore
	    // adds bytes to the size counter without adding to the file count.
	    os = dfsc.writeFileForBlock(filePath,blockId,true);
            int length = 0;
            int i = 0;
            // Copies in chunks of up to 4096 bytes while summing what was read, so the size
            // counter gets the file's total, for example 10000 for a 10000-byte file, however the
            // reads are split.
            while ((i = bis.read(data)) != -1) {
		length+=i;
                os.write(data, 0, i);
            }
            incrementContentLength(length);
            os.flush();
        } catch (DFSException e) {
            EUMLog.log(mod,userID + ": overWriteFileInDFS Exception while getting DFS Client" + Util.getStackTrace(e));
            return null;
        } catch (Exception e) {
            EUMLog.log(mod,filePath+", overWriteFileInDFS Exception while storing file in DFS."+Util.getStackTrace(e));
            return null;
        } finally {
            // Streams are closed before the block id is read, and the client goes back to the pool
            // last, after getBlockId has used it.
            closeStream(os); 
            closeStream(bis); 
            closeStream(fis);
            try {
		// This runs even after a failed write, but the response is then discarded and null is
		// returned instead.
		String blockID = dfsc.getBlockId();
		response.put("blockID",blockID);
		response.put("filePath",filePath);
            } catch (Exception e) {
            	EUMLog.log(mod,filePath+",DFSUtil: overWriteFile Exception while storing file in DFS(getting dfs dets)."+Util.getStackTrace(e));
            }
            returnDFSClient(dfsc);
        }
        return response;
    }
    /**
     * Delegates with overwrite set to false.
     */
    public static Hashtable storeFileInDFS(String userID,String filePath, File file) {
    	return storeFileInDFS(userID,filePath,file,false);
    }
    /**
     * Copies a local file to filePath plus the file's name. It returns a table with keys blockID
     * and filePath, holding the joined path, or null if DFS is unavailable or any step of the
     * write throws.
     */
    public static Hashtable storeFileInDFS(String userID,String filePath, File file,boolean overwrite) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , storeFileInDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        EUMLog.log(mod,userID+",storeFileInDFS Recvd userid"+userID+"filepath="+filePath+",overwrite="+overwrite+" ,fileName="+file.getName()+", fileExists="+file.exists());
        Hashtable response = new Hashtable();
        DFSClient dfsc = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        try {
            String fileName = file.getName();
	    filePath = filePath+fileName;
            dfsc = getDFSClient(userID);
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            byte[] data = new byte[4096];
	    // The file count is incremented before the DFS write is opened, so a write that fails
	    // after this point has still been counted.
	    incrementFileCount();
	    os = dfsc.write(filePath,overwrite);
            int length = 0;
            int i = 0;
            while ((i = bis.read(data)) != -1) {
		length+=i;
                os.write(data, 0, i);
            }
	    incrementContentLength(length);
            os.flush();
        } catch (DFSException e) {
            EUMLog.log(mod,userID + ": storeFileInDFS 1Exception while getting DFS Client" + Util.getStackTrace(e));
            return null;
        } catch (Exception e) {
            EUMLog.log(mod,filePath+",Exception while storing file in DFS."+Util.getStackTrace(e));
            return null;
        } finally {
            closeStream(os); 
            closeStream(bis); 
            closeStream(fis);
            try {
		// If getBlockId throws, neither key is added, and the table is still returned as an empty,
		// non-null result.
		String blockID = dfsc.getBlockId();
		response.put("blockID",blockID);
		response.put("filePath",filePath);
            } catch (Exception e) {
            	EUMLog.log(mod,filePath+",Exception while storing file in DFS(getting dfs dets)."+Util.getStackTrace(e));
            }
            returnDFSClient(dfsc);
        }
        return response;
    }

    public static Hashtable storeFileInDFS(String userID,String filePath, ByteBuffer byteBuffer) {
    	// Delegates with overwrite set to false.
    	return storeFileInDFS(userID,filePath,byteBuffer,false);
    }

    /**
     * Writes the buffer's bytes to filePath exactly as given, with no file name appended. The
     * buffer's position is left where it was, because the bytes are taken straight from its
     * backing array.
     */
    public static Hashtable storeFileInDFS(String userID,String filePath, ByteBuffer byteBuffer,boolean overwrite) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , storeFileInDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	} 
        EUMLog.log(mod,userID+",storeFileInDFS(FileInputStream) Recvd userid"+userID+"filepath="+filePath+",overwrite="+overwrite);
        Hashtable response = new Hashtable();
        DFSClient dfsc = null;
        OutputStream os = null;
        try {
            dfsc = getDFSClient(userID);
	    incrementFileCount();
	    os = dfsc.write(filePath,overwrite);
            // This writes the bytes from the buffer's position up to its limit. Buffers without
            // an accessible array make array() throw, which is caught and logged below.
            os.write(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());
	    // Counts the remaining bytes, so a buffer at position 10 with limit 110 adds 100 to the
	    // size counter.
	    incrementContentLength(byteBuffer.remaining());
            os.flush();
        } catch (Exception e) {
            EUMLog.log(mod,filePath+",Exception while storing file in DFS."+Util.getStackTrace(e));
            return null;
        } finally {
            closeStream(os); 
            try {
		String blockID = dfsc.getBlockId();
		response.put("blockID",blockID);
		response.put("filePath",filePath);
            } catch (Exception e) {
            	EUMLog.log(mod,filePath+",Exception while storing file in DFS(getting dfs dets)."+Util.getStackTrace(e));
            }
            returnDFSClient(dfsc);
        }
        return response;
    }
    public static Hashtable storeFileInDFS(String userID,String filePath, String content) {
    	// Delegates with overwrite set to false.
    	return storeFileInDFS(userID,filePath,content,false);
    }
    public static Hashtable storeFileInDFS(String userID,String filePath, String content,boolean overwrite) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , storeFileInDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        EUMLog.log(mod,userID+",storeFileInDFS using string Recvd userid"+userID+"filepath="+filePath+",overwrite="+overwrite);
        Hashtable response = new Hashtable();
        DFSClient dfsc = null;
        OutputStream os = null;
        try {
	    // The file count is incremented before a client is even borrowed, so an unavailable pool
	    // still raises the count.
	    incrementFileCount();
            dfsc = getDFSClient(userID);
            os = dfsc.write(filePath,overwrite);
            // Content is encoded as UTF-8, so the counted length is in bytes, not characters:
            // "héllo" adds 6.
            os.write(content.getBytes("UTF-8"));
	    incrementContentLength((content.getBytes("UTF-8")).length);
            os.flush();
        } catch (Exception e) {
            EUMLog.log(mod,filePath+",Exception while storing string in DFS."+Util.getStackTrace(e));
            return null;
        } finally {
            closeStream(os); 
            try {
		String blockID = dfsc.getBlockId();
		response.put("blockID",blockID);
		response.put("filePath",filePath);
            } catch (Exception e) {
            	EUMLog.log(mod,filePath+",Exception while storing string in DFS(getting dfs dets)."+Util.getStackTrace(e));
            }
            returnDFSClient(dfsc);
        }
        return response;
    }
    /**
     * Hands the client's open stream to the caller, who must close it. The client is returned to
     * the pool in finally, before the caller reads from that stream.
     */
    public static InputStream readFileIOFromDFS(String filePath, String blockID, String userID) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , readFileIOFromDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        EUMLog.log(mod,userID+",readFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        InputStream is = null;
        try {
            dfsc = getDFSClient(userID);
            is = dfsc.read(filePath,blockID);
        } catch (Exception e) {
	    closeStream(is);
            EUMLog.log(mod,userID+ ",Exception in reading file from DFS,filepath="+filePath+",blockid="+blockID+", Excep="+Util.getStackTrace(e));
            return is;
        } finally {
            returnDFSClient(dfsc);
        }
        return is;
    }
    /**
     * Returns null only when DFS is unavailable. On a read failure it returns whatever text was
     * collected before the exception, which may be an empty string.
     */
    public static String readFileFromDFSAsString(String filePath, String blockID, String userID) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , readFileIOFromDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        EUMLog.log(mod,userID+",readFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        InputStream is = null;
	StringBuilder sb = new StringBuilder();
	InputStreamReader isr = null;
	BufferedReader br = null;
        try {
            dfsc = getDFSClient(userID);
            is = dfsc.read(filePath,blockID);
		// InputStreamReader without a charset decodes the bytes with the platform default charset.
		isr = new InputStreamReader(is);
		br = new BufferedReader(isr);
    		String line = null;
    		// readLine drops line terminators and each line is re-joined with "\n", so "a\r\nb"
    		// becomes "a\nb\n", with a newline added after the last line too.
    		while ((line = br.readLine()) != null) {
    			sb.append(line + "\n");
    		}
        } catch (Exception e) {
	    closeStream(is);
            EUMLog.log(mod,userID+ ",Exception in reading file from DFS,filepath="+filePath+",blockid="+blockID+", Excep="+Util.getStackTrace(e));
        } finally {
		try{
			if(isr!=null)
			{
				// Closing the reader also closes the underlying DFS stream, so no separate
				// closeStream(is) is needed on the success path.
				isr.close();
			}
			if(br!=null)
			{
				br.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
            returnDFSClient(dfsc);
        }
        return sb.toString();
    }
    /**
     * Copies a block into the local file toImgFileName through writeToLocalFile. Failures are only
     * logged, so the void return gives the caller no sign of whether the file was written.
     */
    public static void readFileFromDFS(String filePath, String blockID, String userID, String toImgFileName) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , readFileFromDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return;
	}
        EUMLog.log(mod,userID+",readFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        InputStream is = null;
        try {
            dfsc = getDFSClient(userID);
            is = dfsc.read(filePath,blockID);
	    writeToLocalFile(is,toImgFileName);
        } catch (Exception e) {
            EUMLog.log(mod,userID+ ",Exception in reading file from DFS,filepath="+filePath+",blockid="+blockID+", Excep="+Util.getStackTrace(e));
        } finally {
            // writeToLocalFile already closes is, and closing it again here covers a failure
            // before that call was reached.
            closeStream(is);
            returnDFSClient(dfsc);
        }
    }
    /**
     * Returns null when DFS is unavailable, or when the read fails.
     */
    public static byte[] readBytesFromDFS(String filePath, String blockID, String userID) {
	byte[] buf = null;
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , readFileFromDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        EUMLog.log(mod,userID+",readFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        InputStream is = null;
	// buf first serves as the 4096-byte read chunk and is then replaced by the full content, so a
	// 9000-byte block yields a 9000-byte array.
	int size = 4096;
        try {
            dfsc = getDFSClient(userID);
            is = dfsc.read(filePath,blockID);
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            	buf = new byte[size];
            	int len;
            	while ((len = is.read(buf, 0, size)) != -1) {
                	bos.write(buf, 0, len);
            	}
	    buf = bos.toByteArray();
        } catch (Exception e) {
            buf = null;
            EUMLog.log(mod,userID+ ",Exception in reading file from DFS,filepath="+filePath+",blockid="+blockID+", Excep="+Util.getStackTrace(e));
        } finally {
            closeStream(is);
            returnDFSClient(dfsc);
        }
	return buf;
    }
    /**
     * Deletion failures are logged and swallowed, so callers cannot tell whether the file was
     * removed.
     */
    public static void removeFileFromDFS(String filePath,String blockID, String userid) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userid + " , removeFileFromDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return;
	}
        EUMLog.log(mod,userid+",removeFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        try {
            dfsc = getDFSClient(userid);
            dfsc.delete(filePath,blockID);
        } catch (Exception e) {
            EUMLog.log(mod,"removeFileFromDFS Exception while removing file="+Util.getStackTrace(e));
        } finally {
            returnDFSClient(dfsc);
        }
    }

    /**
     * As with removeFileFromDFS, errors are only logged and nothing reports success to the caller.
     */
    public static void removeDirectoryFromDFS(String path, String userid) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userid + " , removeDirectoryFromDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return;
	}
        DFSClient dfsc = null;
        try {
	    EUMLog.log(mod,userid+",removeDirFromDFS Recvd Path(monitorid)="+path+",userid="+userid);
            dfsc = getDFSClient(userid);
            dfsc.deleteDirectory(path);
        } catch (Exception e) {
            EUMLog.log(mod,"removeFileFromDFS Exception while removing file="+Util.getStackTrace(e));
        } finally {
            returnDFSClient(dfsc);
        }
    }

    public static void removeUser(String userid) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userid + " , removeUser : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return;
	}
        DFSClient dfsc = null;
        try {
		EUMLog.log(mod,userid+",Going to remove user from dfs");
            dfsc = getDFSClient(userid);
	    // Acts on the user the client was borrowed for; userid reaches the DFS only through
	    // getDFSClient.
	    dfsc.deleteUser();
        } catch (Exception e) {
            EUMLog.log(mod,userid+": removeUser Exception="+Util.getStackTrace(e));
        } finally {
            returnDFSClient(dfsc);
        }
    }
    /**
     * Borrows a pooled client keyed by user id and serviceName. It returns null when DFS is
     * unavailable or the pool throws. Any non-null client must go back through returnDFSClient,
     * which every caller here does in finally.
     */
    public static DFSClient getDFSClient(String userid) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userid + " , getDFSClient : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        DFSClient dfsClient = null;
        try {
            dfsClient = DFSClientPool.getDFSClient(userid, serviceName);
        } catch (DFSException e) {
            EUMLog.log(mod,userid+": 1Exception while getting DFS Client" + Util.getStackTrace(e));
        } catch (Exception e) {
            EUMLog.log(mod,userid+": 3Exception while getting DFS Client" + Util.getStackTrace(e));
        }
        return dfsClient;
    }
    /**
     * Accepts null, so finally blocks can call it unconditionally even when borrowing failed; pool
     * errors on return are logged, not thrown.
     */
    public static void returnDFSClient(DFSClient dfsClient) {
        try {
            if (dfsClient != null) {
                DFSClientPool.returnDFSClient(dfsClient);
            }
        } catch (Exception e) {
            EUMLog.log(mod,"Exception in returning DFSClient" + Util.getStackTrace(e));
        }
    }
    /**
     * Only logs each entry's paths, name and block id; nothing is returned, and null entries are
     * skipped.
     */
    public static void listFilesFromDFS(String userID,String path){
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userID + " , listFilesFromDFS : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return;
	}
	DFSClient dfsc = null;
        try
	{
		dfsc = getDFSClient(userID);
		List paths = dfsc.list(path);
		EUMLog.log(mod,path+",ListFilesFromDFS list paths size: "+paths.size());
		for(int i=0;i<paths.size();i++)
		{
			FileInfo info = (FileInfo)paths.get(i);
			if(info!=null)
			{
				EUMLog.log(mod,path+",ListFilesFromDFS("+i+") AbsPath= "+info.getAbsolutePath()+",File Name="+info.getFileName()+",blockid="+info.getBlockId()+",Path="+info.getPath()+",class="+info.getClass()+",Info(in string)="+info.toString());
			}
		}
        } catch (Exception e) {
            EUMLog.log(mod,path+",listFilesFromDFS Exception in  listing files="+Util.getStackTrace(e));
        } finally {
            returnDFSClient(dfsc);
        }
    }
    
    /**
     * Creates or truncates the local file and closes the given stream itself, so callers must not
     * read from that stream afterwards.
     */
    public static void writeToLocalFile(InputStream is,String toImgFileName) {
    	BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            EUMLog.log(mod, "DFS writeToLocalFile-->toImgFileName="+toImgFileName );
            File f = new File(toImgFileName);
            fos = new FileOutputStream(f);
            bis = new BufferedInputStream(is);
            byte[] data = new byte[4096];
	    int i = 0;
	    while ((i = bis.read(data)) != -1) {
		fos.write(data, 0, i);
	    }
	    fos.flush();
            // deleteOnExit schedules removal when the JVM exits normally, so the local copy lasts
            // only as long as this process. It is registered only after a successful copy.
            f.deleteOnExit();
        } catch (Exception e) {
            EUMLog.log(mod,"Exception while writing DFS file to local file , excep="+Util.getStackTrace(e));
        } finally {
            closeStream(is);
            closeStream(bis);
            closeStream(fos);
        }
    }
    /**
     * Returns FileInfo.toString text. It returns null when DFS is unavailable, the lookup throws,
     * or the info is null.
     */
    public static String getFileInfo(String filePath, String blockID, String userid) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod,userid + " , getFileInfo : dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
        EUMLog.log(mod,"getFileInfo Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        try {
            dfsc = getDFSClient(userid);
	    FileInfo info = dfsc.getDetail(filePath,blockID);
            // The return inside try still runs the finally block, so the client is returned on
            // success too.
            return getFileInfo(info);
        } catch (Exception e) {
            EUMLog.log(mod,userid + "getFileInfo Exception while getting file info-"+blockID+","+filePath+" , excep="+Util.getStackTrace(e));
        } finally {
            returnDFSClient(dfsc);
        }
        return null;
    }
    /**
     * Goes through getFileInfo, so with DFS marked down it logs a skip message instead of the
     * info.
     */
    public static void printFileInfo(FileInfo info)
    {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod," :printFileInfo: dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return;
	}
	EUMLog.log(mod,"FileInfo is="+getFileInfo(info));
    }

    /**
     * Re-checks availability even though the info object is already in hand, so it returns null
     * while DFS is marked down.
     */
    public static String getFileInfo(FileInfo info) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod," :getFileInfo: dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return null;
	}
	String fileinfo = null;
	if(info!=null)
	{
	    fileinfo = info.toString();
	}
	return fileinfo;
    }
    /**
     * false covers three cases that callers cannot tell apart: the file is absent, DFS is marked
     * unavailable, or the check threw.
     */
    public static boolean isFileExists(String filePath, String blockID, String userid) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod," :isFileExists: dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return false;
	}
        EUMLog.log(mod,userid+",In isFileExists Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        try {
            dfsc = getDFSClient(userid);
            return dfsc.exists(filePath,blockID);
        } catch (Exception e) {
            EUMLog.log(mod,userid+",getFileInfo Exception while getting file info-"+blockID+","+filePath+" , excep="+Util.getStackTrace(e));
        } finally {
            returnDFSClient(dfsc);
        }
        return false;
    }   
 
    /**
     * Logs the block list only; each entry is logged twice, once directly and once through
     * printFileInfo.
     */
    public static void getBlockList(String userid) {
        if(!isDFSServiveAvail())
        {
		EUMLog.log(mod," :getBlockList: dfsServiceAvail="  + dfsServiceAvail+". So returning");
		return ;
	}
        EUMLog.log(mod,"getBlockList Recvd userid="+userid);
        DFSClient dfsc = null;
        try {
            dfsc = getDFSClient(userid);
            List paths = dfsc.getBlockList(false);
            EUMLog.log(mod,"getBlockList Block List-->Path Size="+paths.size());
	    for(int i=0;i<paths.size();i++)	
	    {
		 FileInfo info = (FileInfo)paths.get(i);
		 EUMLog.log(mod,"getBlockList BlockList Info---"+info);
		 printFileInfo(info);
	    }
        } catch (Exception e) {
            EUMLog.log(mod,"Exception while getting blocklist="+Util.getStackTrace(e));
        } finally {
            returnDFSClient(dfsc);
        }
    }
    /**
     * Exceptions on close are logged and swallowed, so cleanup in finally blocks never throws.
     */
    public static void closeStream(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
            EUMLog.log(mod,"Exception while closing output stream" + Util.getStackTrace(e));
        }
    }
    /**
     * Same contract as the output-stream overload: null is ignored and close errors are only
     * logged.
     */
    public static void closeStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            EUMLog.log(mod,"Exception while closing input stream" + Util.getStackTrace(e));
        }
    }
    public static boolean checkPort(String domain,int port) {
	    Socket s = null;
            try {
		s = new Socket();
		InetSocketAddress inetSocketAddress = new InetSocketAddress(domain, port);
		// The connect timeout is 10000 ms, so an unreachable node can delay class loading or a
		// re-check by up to ten seconds. The socket is closed right after connecting, and no data
		// is sent. An unresolvable host makes connect throw, so the result is false.
		s.connect(inetSocketAddress, 10000);
		return true;
	    } catch (Exception e) {
		EUMLog.log(mod,"DFSUtil: checkPort: Excep="+Util.getStackTrace(e));		
		return false;
	    } finally {
		try
		{
		    if(s!=null)
		     s.close();
	    	} catch (Exception e) {
		    EUMLog.log(mod,"DFSUtil: checkPort2: Excep="+Util.getStackTrace(e));		
		}
          }
    }
    /**
     * Loads the class by name on the first call and caches it. If loading fails, the exception is
     * printed and null is returned, and loading is tried again on each later call.
     */
    public static Class getMemCacheUtil(){
        try {
            if(memCacheUtil == null) {
                memCacheUtil = Class.forName("com.adventnet.webmon.util.MemCacheUtil");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return memCacheUtil;
    }
    /**
     * Calls setJavaObjectMemCache(String, Object) by reflection. getDeclaredMethod only finds a
     * method declared on that class itself. If the class could not be loaded, the resulting
     * exception is printed and the counter is left unchanged.
     */
    public static void updateCounterValue(String fieldName, Long value) {
        try {
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = Object.class;
            Method meth = getMemCacheUtil().getDeclaredMethod("setJavaObjectMemCache", paramTypes);
            
            Object[] params = new Object[2];
            params[0] = fieldName;
            params[1] = value;
            meth.invoke(getMemCacheUtil(), params);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Synchronized on the DFSUtil class, which it shares with incrementFileCount, so
     * read-add-write steps from this class do not interleave within one JVM. For example, a stored
     * 5000 plus a 4096-byte file gives 9096.
     */
    public static synchronized void incrementContentLength(int length) {
        try {
            Long fileLength = getCounterValue("DFS_FILE_SIZE");
            fileLength += length;
            updateCounterValue("DFS_FILE_SIZE", fileLength);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Yields -1 when the class or method is missing, the value is null, or its text is not a
     * number. Because the value is parsed from toString, a stored Long and a numeric String both
     * work.
     */
    public static Long getCounterValue(String fieldName) {
        Long fieldVal = (long)-1;
        try {
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Method meth = getMemCacheUtil().getDeclaredMethod("getJavaObjectMemCache", paramTypes);
            
            Object[] params = new Object[1];
            params[0] = fieldName;
            Object value = meth.invoke(getMemCacheUtil(), params);
            if(value != null) {
                fieldVal = Long.parseLong(value.toString());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return fieldVal;
    }

    /**
     * Same read-increment-write pattern as incrementContentLength under the same lock: a stored 41
     * becomes 42.
     */
    public static synchronized void incrementFileCount(){
    	try {
            Long fileCount = getCounterValue("DFS_FILE_COUNT");
            fileCount++;
            updateCounterValue("DFS_FILE_COUNT", fileCount);
    	} catch(Exception e) {
            e.printStackTrace();
    	}
    }
}
