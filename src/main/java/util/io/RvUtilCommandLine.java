package util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import util.logging.Rvlog;

public class RvUtilCommandLine {
	private static final int MAX_TRIES = 3;

   

    /**
     * 
     * @param msg
     * @param defaultAnswer the yes/no (default value unless type essentially blank enter/return)
     * @param out
     * @param in
     * @return
     * @throws IOException
     */
    public static boolean askForConfirm(String msg,Boolean defaultAnswer,
            PrintStream out,InputStream in) throws IOException{
    	// The capital letter in the hint marks the default. With a null default both letters stay
    	// lower case and a blank answer is not accepted.
    	String def="y/n";
    	if (defaultAnswer!=null){
    		def = defaultAnswer?"Y/n":"y/N";
    	}
    	
    	// At most MAX_TRIES answers are read. An unrecognized answer uses one try, and so does a
    	// blank answer when there is no default. When all tries are used, NO is assumed.
    	for (int i=MAX_TRIES;i>0;i--){
    		out.println(msg+" "+def+"[enter] to confirm choice");
    		String inputString = waitForInputString(in);
    		// The input is already trimmed and is lower-cased here, so " Y " and "OUI" match.
    		// English and French forms are both accepted.
    		switch(inputString.toLowerCase()){
    		case "":
    			if (defaultAnswer!=null) return defaultAnswer;// default returned
    			break;
    		case "no":
    		case "non":
    		case "n":
    			return false;
    		case "yes":
    		case "oui":
    		case "o":
    		case "y":
    			return true;
    		default:
    			break;
    		}
    		out.println("sorry, "+inputString+" not recognized. please answer any of yes, y, oui, o, no, non or n");
    		if (defaultAnswer!=null) {
    			out.println("you can just type enter for "+ (defaultAnswer?"yes":"no"));
    		}
    		out.println(i+" tries remaining.");
    	}
    	out.println(MAX_TRIES+" tries used. Assuming NO.");
    	return false;
    }
    
    /**
     * print msg with no carriage return, wait for a key
     * @param in
     * @param msg
     * @return
     */
    public static boolean waitForInput(InputStream in,String msg){
        PrintStream out = System.out;
    	return waitForInput(in, msg,out);
    }
    /**
     * print msg with no carriage return, wait for a key
     * @param in
     * @param msg
     * @param out
     * @return
     */
	public static boolean waitForInput(InputStream in,String msg,PrintStream out) {
        // msg is printed as is, so any '%' in it is printed literally.
        out.print(msg);		         
		// clean any inpt that is left
			try {
				// A single byte is read. If it is '\r', one more byte is consumed so that the '\n'
				// of a CRLF line ending is not left for the next read.
				char read =(char)in.read();
				if (read=='\r'){
					 in.read();
				}
			} catch (IOException e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
        return true;
	}

	/**
	 * wait for a keyin followed by end of line
	 * @param in
	 * @return
	 * @throws IOException
	 */
    public static String waitForInputString(InputStream in) throws IOException {
    	StringBuilder b = new StringBuilder();
    	while (true) {
    	    // Only '\n' ends the answer. A '\r' before it stays in the buffer and is removed by
    	    // trim(), so CRLF input also works.
    	    int read = in.read(); // get key
    	    if (read!=-1) {// not -1
    		    final char c = (char)read; // convert to char
    		    if (c == '\n')// end of line
    			    return b.toString().trim();// return trimmed string    		    
        	    else 
				    b.append(c);
    		} else {
    		    return b.toString().trim();// end of stream
    		}
    	    // avoid eating up CPU
    	    Thread.yield();
    	}
    }
    
    public static int runCommand(String ...commands){
    	return runCommand(null, commands);
    }
    
    /**
	 * execute a command
	 * @param writer StringWriter to accumulate Output stream or null if no output is needed.
	 * @param commands the command and its arguments; null entries are skipped
	 * @return exit code
	 */
	public static int runCommand(StringWriter writer,String ...commands){
		// Null entries are dropped so that optional arguments can be passed as null.
		List<String> commandList = new ArrayList<String>(commands.length);
		for(String sCommand : commands){
			if (sCommand!=null){ // strip null commands			
				commandList.add(sCommand);
			}
		}
		try {
			ProcessBuilder pb = new ProcessBuilder().command(commandList);
			// Without a writer the child process writes straight to this process's console. With a
			// writer, stdout is read to the end as UTF-8 before waitFor, and stderr goes to this process's console.
			if (writer==null)
				pb.inheritIO();// share the parent's I/O
			else
				pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process p = pb.start();
			if (writer!=null)
				writer.append(IOUtils.toString(p.getInputStream(),StandardCharsets.UTF_8));
			return p.waitFor();
		}
		catch(IOException e){
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (InterruptedException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		    // The interrupt flag is restored so that callers can still see the interrupt.
		    Thread.currentThread().interrupt();
		} 
		// 999 is the result when the process could not be started or the wait was interrupted.
		return 999;
	}

	/**
	 * execute a dos command
	 * @param dosCommand the command to execute
	 * @param commandOut StringBuilder to accumulate Output stream.
	 * @return exit code
	 */
	@Deprecated
	public static int runCommand(String dosCommand,StringBuilder commandOut){
		// -2 stays the result if exec or waitFor throws.
		int exitCode = -2;
		try {
			Process process = Runtime.getRuntime().exec(dosCommand);
			// read output stream
			try (InputStream in = process.getInputStream();
					InputStream err = process.getErrorStream();
					OutputStream os = process.getOutputStream()) {
				// read out all available chars
				char ch;
				// read() returns -1 at end of stream, and -1 cast to char is 0xFFFF, so the loop stops
				// at the end of the output.
				while ((ch =(char)in.read()) != 0xFFFF ){
					commandOut.append(ch);
				}
				exitCode = process.waitFor();
				in.close();
			}
		} catch (Exception ex) {
			Rvlog.logger.error("runCommand failed: "+ex.getMessage()+"\n"+ex.getStackTrace());
		}
		return exitCode;
	}

	

}
