/*
 * Registers named commands that drive a device over the shared connection in context: module
 * upload, listing, dumping and removal, property reading and writing, an info block, clock sync,
 * license-key loading and relaying device output. installHandlers pairs each name with an
 * anonymous CommandHandler, RunHandler or OperationHandler that forwards to a private method, and
 * those methods read context.files, context.names and context.args and talk through context.con,
 * mostly via ModuleManager or PropertyManager. The enter-mode operations create the connector if
 * absent, set its mode and open context.con only when it is null, so one must run before any
 * handler that uses context.con. closeConnection nulls context.con so the next enter-mode call
 * opens a fresh one.
 */
package com.melrarex.commander.toolsets.common;

import com.melrarex.commander.CommandHandler;
import com.melrarex.commander.Context;
import com.melrarex.commander.OperationHandler;
import com.melrarex.commander.RunHandler;
import com.melrarex.commander.Toolset;
import com.melrarex.commander.comportserver.SerialPortServer;
import com.melrarex.commander.io.ConnectionFactory;
import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.io.StreamConnector;
import com.melrarex.commander.misc.ArgElement;
import com.melrarex.commander.misc.CRC;
import com.melrarex.commander.misc.ProgressListener;
import com.melrarex.commander.misc.TextFile;
import com.melrarex.commander.ui.ServerConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

/**
 * Generic tools
 * <p>
 * @see Context
 */
public class CommonTools extends Toolset {
 
	public CommonTools(Context context) {
		super(context, null);
	}
	
	@Override
	public void installHandlers() {
		// A String array registers every alias to the same handler, so "uploadModule" and
		// "uploadModules" behave identically.
		installHandler(new String[] { "uploadModules", "uploadModule" }, 0, new CommandHandler(this) {
			@Override
			public void handleCmd() throws IOException  {
				handleUploadModules();
			}
		});
		

		installHandler("listModules", 0, new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleListModules();
			}
		});

		installHandler("dumpModules", 0, new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleDumpModules();
			}
		});

		installHandler("clearModules", 0, new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleClearModules();
			}
		});

		installHandler(new String[] { "deleteModule", "deleteModules" }, 0, new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleDeleteModules();
			}
		});

		installHandler("startModule", 0, new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws Exception  {
				handleStartModule();
			}

		});

		installHandler("runModule", 0, new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws Exception  {
				handleRunModule();
			}

		});
		
		installHandler("clearProperties", 0, new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleClearProperties();
			}
		});

		installHandler("listProperties", 0,  new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleListProperties();
			}
		});

		installHandler("dumpProperties", 0,  new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleDumpProperties();
			}
		});

		installHandler("loadProperties", 0,  new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleLoadProperties();
			}
		});

		installHandler("loadLicenseKey", 0,  new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleLoadLicenseKey();
			}
		});

		installHandler("printInfo", 0,  new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handlePrintInfo();
			}
		});
		
		installHandler("dumpInfo", 0,  new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleDumpInfo();
			}
		});
		
		installHandler("synchronizeTime", 0,  new CommandHandler(this) {
			
			@Override
			public void handleCmd() throws IOException  {
				handleSynchronizeTime();
			}
		});
		
		// The qualified CommonTools.this is required: inside the anonymous RunHandler an
		// unqualified handleRun() would call this override itself and recurse.
		installHandler("run", 0,  new RunHandler(this) {
			
			@Override
			public void handleRun() throws Exception  {
				CommonTools.this.handleRun();
			}
		});
		
		installHandler("waitForStart", 0,  new OperationHandler() {
			
			@Override
			public void handleOperation() throws IOException, InterruptedException  {
				handleWaitForStart();
			}
		});
		
		installHandler("closeConnection", 0,  new OperationHandler() {
			
			@Override
			public void handleOperation() throws IOException  {
				handleCloseConnection();
			}
		});
		
		installHandler("enterResetMode", 0,  new OperationHandler()	 {
			
			@Override
			public void handleOperation() throws Exception  {
				handleEnterMode(1);
				// The timeout is set after handleEnterMode because context.con may only exist once
				// that call has opened it.
				context.con.setReceiveTimeout(0);
			}
		});
		
		installHandler("enterBootMode", 0,  new OperationHandler() {
			
			@Override
			public void handleOperation() throws Exception  {
				handleEnterMode(0);
				context.con.setReceiveTimeout(5000);
			}
		});
		
		installHandler("enterRunMode", 0,  new OperationHandler() {
			
			@Override
			public void handleOperation() throws Exception  {
				handleEnterMode(2);
				context.con.setReceiveTimeout(0);
			}
		});
		
		// Order matters: the device is put in mode 2, the "start" banner is awaited, and only then
		// is the '^' byte sent, after which clearInput drops whatever the device sent in reply.
		installHandler("enterCommandMode", 0,  new OperationHandler() {
			
			@Override
			public void handleOperation() throws Exception  {
				handleEnterMode(2);
				context.con.setReceiveTimeout(5000);
				handleWaitForStart();
				handleSkipAutostart();
				context.clearInput(context.con);
			}
		});
		
		installHandler(new String[] { "openConsole", "openTerminal" }, 0, new OperationHandler() {
			
			@Override
			public void handleOperation() throws Exception  {
				handleOpenConsole();
			}
		});
		
		installHandler("startSerialPortServer", 0,  new OperationHandler() {
			
			@Override
			public void handleOperation() throws Exception  {
				handleStartSerialPortServer();
			}
		});
	}

	/**
	 * Blocks the calling thread until the server thread ends because of join; unlike the console,
	 * "port" is read with no default value.
	 */
	private void handleStartSerialPortServer() throws Exception {
		final int port = context.args.get("port").getValueInt();
		final SerialPortServer spserver = new SerialPortServer(port);
		spserver.start();
		spserver.join();
	}
	
	/**
	 * The mode is set on every call, even when context.con is already open, but an existing
	 * connection is reused rather than reopened.
	 */
	private void handleEnterMode(int mode) throws Exception {
		if(context.connector == null) {
			runHandler("createConnector", 0);
		}
		context.connector.setMode(mode);
		
		if(context.con == null) {
			context.con = context.connector.getConnection();
		}
	}
	
	private void handleCloseConnection() throws IOException {
		if(context.con != null) {
			context.con.close();
			context.con = null;
		}		
	}
	
	private void handleSkipAutostart() throws IOException {
		context.con.write('^');
		context.con.flush();
	}
	
	private void handleWaitForStart() throws IOException, InterruptedException {		
		// The loop condition short-circuits, so read() runs only when a byte is waiting; any byte
		// other than 's' is consumed and discarded.
		int timeout = 0;
		
		/* Wait for already started initialization or wait for new start */
		while(context.con.available() < 1 || context.con.read() != 's') {
			// Only sleeps are counted, so the error comes after 41 sleeps of 50 ms: timeout goes
			// 0, 50, ..., 2000 without failing and reports at 2050.
			if(timeout > 2000) {
				throwErr("No start sequence received");
			}			
			Thread.sleep(50);
			timeout += 50;
		}
		
		timeout = 0;
		/* Waiting to get "tart\n" which appears after 's' */
		while(context.con.available() < 5) {
			if(timeout > 2000) {
				throwErr("No start sequence received");
			}			
			timeout += 50;
			Thread.sleep(50);
		}
	
		// A single read() call fills the buffer; the five bytes are known to be available from the
		// loop above and are decoded with the platform charset before comparison.
		byte[] b = new byte[5];
		context.con.read(b);
		final String stb = new String(b);
		if(!stb.equals("tart\n"))
		{
			throwErr("Invalid start sequence: " + stb);
		}
	}

	/**
	 * Sends 'i', expects STX (2), then collects bytes up to ETX (3); each byte is cast straight to
	 * a char, so the result holds one char per received byte.
	 */
	private String getInfo() throws IOException {
		int c;
		
		context.con.write('i');
		context.con.flush();
		c = context.con.read();
		if(c != 2) {
			throwErr("No STX received: " + c);
		}
		StringBuilder sb = new StringBuilder();
		// Reading stops at byte 3; a stream that ends without it raises an error.
		while((c = context.con.read()) != 3) {
			if(c == -1) {
				throwErr("No ETX received before end of input");
			}
			sb.append((char) c);
		}
		
		return sb.toString();
	}
	
	private void handlePrintInfo() throws IOException {
		System.out.println(getInfo());
	}
	
	/**
	 * Only the first file argument is used; any further files are ignored.
	 */
	private void handleDumpInfo() throws IOException {
		FileWriter fw;
		String info;
		
		if(context.files.size() == 0) {
			throwErr("Need file argument");
		}
		
		msg(1, "Dumping info...");
		info = getInfo();
		fw = new FileWriter(context.files.get(0).value);
		fw.write(info);
		fw.close();
		
		msg(1, "Info dumped");
	}

	/**
	 * Framing: 't', then STX, wait for ACK (6), send the 64-bit clock and a CRC-16 over it, then
	 * ETX and wait for a final ACK.
	 */
	private void handleSynchronizeTime() throws IOException {
		int c;
		ByteArrayOutputStream baos;
		
		msg(1, "Synchronizing time...");
		
		context.con.write('t');
		context.con.flush();
		
		/* STX */
		context.con.write(2);
		context.con.flush();
		
		/* expect ACK */
		c = context.con.read();
		if(c != 6) {
			throwErr("Error in STX response: " + c);
		}
		
		// These eight bytes are built lowest byte first only to feed the CRC, with 65535 as its
		// initial value; for example a time of 0x0102 gives 02 01 00 00 00 00 00 00.
		baos = new ByteArrayOutputStream();
		final long time = System.currentTimeMillis();
		
		baos.write((byte) (time & 0xFF));
		baos.write((byte) ((time >> 8) & 0xFF));
		baos.write((byte) ((time >> 16) & 0xFF));
		baos.write((byte) ((time >> 24) & 0xFF));
		baos.write((byte) ((time >> 32) & 0xFF));
		baos.write((byte) ((time >> 40) & 0xFF));
		baos.write((byte) ((time >> 48) & 0xFF));
		baos.write((byte) ((time >> 56) & 0xFF));
		
		final int crc = CRC.crc16(StandardUploadProtocol.CRC16_POLYNOMIAL, baos.toByteArray(),
				65535); 	
	
		context.con.write64LE(time);
		context.con.write16LE(crc);
		
		/* ETX */
		context.con.write(3);
		context.con.flush();
		c = context.con.read();
		if(c != 6) {
			throwErr("Error in ETX response: " + c);
		}
	}

	/**
	 * Every file is checked for existence before any transfer starts, so a missing last file
	 * aborts the command before the first one is uploaded.
	 */
	private void handleUploadModules() throws IOException {
		if(context.files.size() == 0) {
			throwErr("No file to upload");
		}
		
		for(final ArgElement ae : context.files) {
			File f = new File(ae.value);
			if(!f.exists()) {
				throwErr("Error: File %s does not exists", ae.toString());
			}
		}
		
		ModuleManager mm = new ModuleManager(context.con);
		UploadProtocol up = new StandardUploadProtocol();
		
		up.setStatusListener(new ProgressListener() {

			@Override
			public void update(int done, int total) {
				msg(3, "%d of %s", done, total);
			}
		});
		
		int index = 0;
		for(final ArgElement ae : context.files) {
			String name = null;
			File f = new File(ae.value);
			
			// Names pair with files by position; with three files and one name, the first file
			// takes that name and the other two get names from makeUploadFileName.
			if(context.names.size() > index) {
				name = context.names.get(index).value;
			}
			
			if(name == null) {
				name = mm.makeUploadFileName(f);
			}
			
			// An existing module with the same name is removed first only when context.delete is
			// set; otherwise the command stops with an error.
			if(mm.moduleExists(name)) {
				if(context.delete) {
					msg(1, "Removing module %s...", name);
					mm.removeModule(name);
					msg(1, "Module %s removed", name);
				} else {
					throwErr("Module with name %s exists", name);
				}
			}
			
			msg(1, "Uploading module %s...", f.toString()); 
			mm.uploadModule(f, name, up);
			msg(1, "Module %s uploaded", f.toString());
			
			index += 1;
		}
	}

	private void handleListModules() throws IOException {
		ModuleManager mm;
		
		mm = new ModuleManager(context.con);
		for(ModuleManager.ModuleEntry me: mm.readModules()) {
			System.out.println(me);
		}
	}
	
	/**
	 * Each module becomes a key "device.module.<index>" whose value is its toString(false) text,
	 * written to the first file argument.
	 */
	private void handleDumpModules() throws IOException {
		List<ModuleManager.ModuleEntry> mel;
		ModuleManager mm;
		FileWriter fw;
		Properties p;
		
		if(context.files.size() == 0) {
			throwErr("Need file argument");
		}
		
		msg(1, "Dumping modules...");
		
		mm = new ModuleManager(context.con);
		mel = mm.readModules();
		p = new Properties();
		for(final ModuleManager.ModuleEntry me: mel) {
			p.put("device.module." + me.index, me.toString(false));
		}
		
		fw = new FileWriter(context.files.get(0).value);
		p.store(fw ,"");
		
		msg(1, p.size() + " properties dumped");
	}
	
	private void handleClearModules() throws IOException {
		ModuleManager mm = new ModuleManager(context.con);
		mm.removeModules();
		msg(1, "Modules cleared");
	}
	
	/**
	 * Names that do not exist on the device only produce a warning and are skipped, so the
	 * remaining names are still processed.
	 */
	private void handleDeleteModules() throws IOException {
		if(context.names.size() == 0) {
			throwErr("No name given");
		}
		
		ModuleManager mm = new ModuleManager(context.con);
		
		for(final ArgElement ae : context.names) {
			final String name = ae.value;
			if(!mm.moduleExists(name)) {
				msg(1, "Warning: Module %s does not exist", ae);
				continue;
			}
			
			msg(1, "Removing module %s...", ae);
			mm.removeModule(name);
			msg(1, "Module %s removed", ae);
		}
	}

	/**
	 * Bridges two connections: device input flows to the remote output and remote input to the
	 * device output; run() is called directly, so this returns only after it returns, and then the
	 * receive timeout is set to 2000 and the remote side closed.
	 */
	private void handleConnect(String url) throws Exception {
		DataConnection mcon = ConnectionFactory.getConnection(url);
		StreamConnector sl = new StreamConnector(context.con.getInputStream(), mcon.getOutputStream(),
				mcon.getInputStream(), context.con.getOutputStream()); 
		sl.run();
		context.con.setReceiveTimeout(2000);
		mcon.close();
	}

	private void handleConnect() throws Exception {
		handleConnect(context.connect);
	}

	/**
	 * Failure to set the system look and feel is ignored; "port" defaults to 0, and the value
	 * returned is the port the console itself reports, not the argument.
	 */
	private int handleOpenConsole(boolean inBackground) throws IOException {
		int port;

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {}

		final ServerConsole cs = new ServerConsole(port = context.args.get("port").getValueInt(0));
		
		ArgElement path = context.args.get("exceptionParserSearchPath");
		if(!path.isNull()) {
			cs.setExceptionParserSearchPath(path.getValue(null));
		}
		
		port = cs.getPort();
		// In the background case the caller gets the port back while the console keeps running,
		// which lets handleRun connect to it.
		if(inBackground) {
			new Thread(cs).start();
		} else {
			cs.run();
		}

		return port;
	}

	private void handleOpenConsole() throws IOException {
		handleOpenConsole(false);
	}
	
	/**
	 * Three paths: with context.connect the device is bridged to that URL; with neither "console"
	 * nor "terminal" given, device output is copied to stdout in 512-byte chunks without end;
	 * otherwise a local console is started and bridged over localhost.
	 */
	private void handleRun() throws Exception {
		context.con.setReceiveTimeout(0);
		if(context.connect != null) {
			msg(1, "Connecting with %s...", context.connect);
			handleConnect();
		} else {
			if(context.args.get("console").isNull() && context.args.get("terminal").isNull()) {
				byte[] data = new byte[512];
				int len;
	
				while(true) {
					len = context.con.read(data);
					System.out.write(data, 0, len);
				}
			} else {
				int port = handleOpenConsole(true);
				handleConnect("socket://localhost:" + port);
			}
		}
	}
	
	/**
	 * Only the first name is started; any further names are ignored.
	 */
	private void handleStartModule() throws IOException {
		if(context.names.size() == 0) {
			throwErr("No module name given");
		}
		
		ModuleManager mm = new ModuleManager(context.con);
		mm.runModule(context.names.get(0).value);
	}

	/**
	 * Opens a second connection to context.connect, prints the stack trace and a separator line,
	 * then forwards device output for up to one second while that connection stays open, polling
	 * every 50 ms.
	 */
	private void printToTerminal(Exception e) throws Exception {
		DataConnection mcon = ConnectionFactory.getConnection(context.connect);
		OutputStream out = mcon.getOutputStream();
		PrintStream ps = new PrintStream(out);
		e.printStackTrace(ps);
		ps.write("\n=======================\n".getBytes("ASCII"));
		
		byte[] data = new byte[512];
		final long startTime = System.currentTimeMillis();
		while(mcon.isConnected() && System.currentTimeMillis() - startTime < 1000) {
			if(context.con.available() > 0) {
				int len = context.con.read(data);
				out.write(data, 0, len);
			} else {
				Thread.sleep(50);
			}
		}
	}

	private void handleRunModule() throws Exception {
		try {
			handleStartModule();
			handleRun();
		} catch (Exception e) {
			// The name is null when no names were given, so the message reads "module null" in
			// that case.
			final String name = context.names.isEmpty() ? null : context.names.get(0).value;
			final String message = String.format("Error running module %s. Reason: %s", name, e.getMessage());

			if(context.connect != null) {
				/* write error to remote console */
				RuntimeException r = new RuntimeException(message, e);
				// If writing to the remote console fails, the wrapped exception with the formatted
				// message is thrown instead of the original one.
				try { printToTerminal(r); } catch (Exception ex) { throw r; }
			}
			// Reached when context.connect is null or printing succeeded; the original exception
			// is then rethrown unchanged.
			throw e;
		}
	}
	
	private void handleClearProperties() throws IOException {
		PropertyManager pm = new PropertyManager(context.con);
		msg(1, "Clearing properties...");
		pm.clearProperties();
		msg(1, "Properties cleared");
	}

	/**
	 * Prints one "key = value" line per property in the order readProperties returns them.
	 */
	private void handleListProperties() throws IOException {
		List<PropertyEntry> pel;
		PropertyManager pm;
		
		pm = new PropertyManager(context.con);
		pel = pm.readProperties();
		for(final PropertyEntry pe : pel) {
			System.out.println(pe.key + " = " + pe.value);
		}
	}
	
	private void handleDumpProperties() throws IOException {
		List<PropertyEntry> pel;
		PropertyManager pm;
		FileWriter fw;
		Properties p;
		
		if(context.files.size() == 0) {
			throwErr("Need file argument");
		}

		msg(1, "Dumping properties...");
		pm = new PropertyManager(context.con);
		pel = pm.readProperties();
		p = new Properties();
		for(final PropertyEntry pe : pel) {
			p.put(pe.key, pe.value);
		}
		
		fw = new FileWriter(context.files.get(0).value);
		p.store(fw ,"");
		
		msg(1, p.size() + " properties dumped");
	}

	/**
	 * Files are applied in argument order and each key is sent to the device separately; a key
	 * present in several files is sent once per file, and within one file the key order from
	 * stringPropertyNames is not guaranteed.
	 */
	private void handleLoadProperties() throws FileNotFoundException, IOException {
		Properties p;
		FileReader fr;
		PropertyManager pm;
		
		if(context.files.size() == 0) {
			throwErr("Need file argument");
		}

		msg(1, "Loading properties...");
		pm = new PropertyManager(context.con);
		
		for(int i=0; i < context.files.size(); i++) {
			msg(2, "Loading properties %s ...", context.files.get(i).value);
			p = new Properties();
			fr = new FileReader(context.files.get(i).value);
			p.load(fr);
			fr.close();
			
			for(final String key : p.stringPropertyNames()) {
				msg(3, "Load property: %s=%s", key, p.getProperty(key));
				try {
					pm.setProperty(key, p.getProperty(key));
				} catch (Exception e) {
					// Wrapping adds the failing key and value to the error, and the remaining keys
					// and files are not sent.
					throw new RuntimeException(String.format("Error setting property: %s = %s", key, p.getProperty(key)), e);
				}
			}

			msg(2, p.size() + " properties loaded");
		}
		
		msg(1, "Properties loaded");
	}

	/**
	 * Returns the first plain file whose name contains the uid, ignoring case; subdirectories are
	 * skipped, the order follows File.list, which is unspecified, and null means no match.
	 */
	private File findLicenseKeyFile(File dir, String uidStr) {
		File file;

		uidStr = uidStr.toLowerCase();

		String[] list = dir.list();
		for (int i = 0; i < list.length; i++) {
			file = new File(dir, list[i]);
			if (file.isFile()) {
				if (list[i].toLowerCase().indexOf(uidStr) != -1) {
					return file;
				}
			}
		}

		return null;
	}
	
	/**
	 * Precedence: an explicit "key" argument is used as is; otherwise the uid is read from the
	 * device info and looked up first in the keys file, then in the keys directory only if the
	 * file gave no key.
	 */
	private void handleLoadLicenseKey() throws FileNotFoundException, IOException {
		msg(1, "Loading license key...");

		String licenseKey = null;
		
		ArgElement ae = context.args.get("key");
		if (!ae.isNull()) {
			licenseKey = ae.getValue();
			if (licenseKey.isEmpty()) {
				throwErr("License key argument can't be empty");
			}
		} else {
			File licenseKeysDir = null;
			ae = context.args.get("licenseKeysDir");
			if (!ae.isNull()) {
				String dirStr = ae.getValue();
				licenseKeysDir = new File(dirStr);
				if (!licenseKeysDir.isDirectory()) {
					licenseKeysDir = null;
					msg(3, "License keys directory does not exist: " + dirStr);
				}
			}

			File licenseKeysFile = null;
			ae = context.args.get("licenseKeysFile");
			if (!ae.isNull()) {
				String fileStr = ae.getValue();
				licenseKeysFile = new File(fileStr);
				if (!licenseKeysFile.isFile()) {
					licenseKeysFile = null;
					msg(3, "License keys file does not exist: " + fileStr);
				}
			}

			// Arguments that point at missing paths were reset to null above, so this fails when
			// neither given path exists.
			if (licenseKeysDir == null && licenseKeysFile == null) {
				throwErr("Argument licenseKeysDir must be an existing "
						+ "directory and/or argument licenseKeysFile must be an "
						+ "existing file");
			}

			msg(1, "Reading info values...");

			String infoStr = getInfo();

			String uidStr = null;

			msg(1, "Searching uid value...");

			// Accepts "uid" followed by ':' or '=' with optional spaces and hex digits in either
			// case; for "UID = 0a1B" group 2 is "0a1B".
			Pattern uidPattern = Pattern.compile("uid *(:|=) *([0-9a-f]+)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = uidPattern.matcher(infoStr);
			if(!matcher.find()) {
				throwErr("uid information not found");
			}
			uidStr = matcher.group(2).trim();

			if (uidStr.length() == 0) {
				throwErr("invalid uid: " + uidStr);
			}

			if (licenseKeysFile != null) {
				msg(1, "Reading license keys file...");
				String filePattern = "^" + uidStr;
				String key = TextFile.read(licenseKeysFile,
						Pattern.compile(filePattern, Pattern.CASE_INSENSITIVE));
				// Only the first returned line is used; all whitespace is removed, then a leading
				// "<uid>=" or "<uid>:" is stripped, so "0A1B = XYZ-123" becomes "XYZ-123".
				String[] lines = key.split("\n");
				key = lines[0].replaceAll("\\s", "").trim();
				String linePattern = "^" + uidStr + "(=|:)";
				key = Pattern.compile(linePattern, Pattern.CASE_INSENSITIVE)
						.matcher(key).replaceFirst("");
				if (key.isEmpty()) {
					key = null;
				}
				licenseKey = key;
			}

			if (licenseKey == null && licenseKeysDir != null
					&& licenseKeysDir.exists()) {
				msg(1, "Searching license key file...");

				File keyFile = findLicenseKeyFile(licenseKeysDir, uidStr);

				if (keyFile != null) {
					msg(1, "Reading license key file...");
					licenseKey = TextFile.read(keyFile);
					// Text from '#' to the end of the line, line break included, is removed, then
					// all whitespace; a '#' on a final line with no line break stays in.
					licenseKey = licenseKey.replaceAll("#[^\r\n]*(\r\n|\r|\n)",
							"");
					licenseKey = licenseKey.replaceAll("\\s", "");
					// Drops the "license.key" prefix plus one following character, so "license.key
					// = ABC" becomes "license.key=ABC" and then "ABC".
					if (licenseKey.startsWith("license.key")) {
						licenseKey = licenseKey.substring("license.key".length()
								+ 1);
					}
				}
			}

			if (licenseKey == null) {
				throwErr("Could not find license key for UID: " + uidStr);
			}
		}
		msg(2, "Licence key: " + licenseKey);

		msg(1, "Uploading license key...");
		PropertyManager propManager = new PropertyManager(context.con);
		// Whichever source supplied it, the key is stored on the device under the property
		// "license.key".
		final String propName = "license.key";
		try {
			propManager.setProperty(propName, licenseKey);
		} catch (Exception e) {
			throw new RuntimeException("Error setting license key.", e);
		}
		msg(1, "Licence key uploaded");
	}
}
