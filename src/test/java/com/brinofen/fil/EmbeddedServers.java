package com.brinofen.fil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** Real FTP, SFTP and HTTP servers on 127.0.0.1 (ephemeral ports), user "fil", password "secret". */
final class EmbeddedServers {
	static final String USER = "fil", PASSWORD = "secret";

	static FtpServer ftp(Path home) throws Exception {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/**
	 * The cast and the listener name "default" hold for servers made by ftp above; the port is
	 * only meaningful once the server has started.
	 */
	static int ftpPort(FtpServer server) {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/**
	 * A new 256-bit EC host key is made on each call, so knownHosts must run against this very
	 * server. Any user name is accepted when the password matches, and root becomes the SFTP file
	 * system root.
	 */
	static SshServer sftp(Path root) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair hostKey = generator.generateKeyPair();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		sshd.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		return sshd;
	}

	/** Writes $HOME/.ssh/known_hosts (HOME is the test JVM's own): the server's key, or nothing. */
	static void knownHosts(SshServer sshd, boolean trusted) throws Exception {
		// The file is overwritten, not appended to, so afterwards it holds only this one entry or
		// nothing. The entry uses the bracketed [host]:port form because the port is not 22.
		Path file = Paths.get(System.getenv("HOME"), ".ssh", "known_hosts");
		Files.createDirectories(file.getParent());
		// The provider wraps a single key pair, so the first key it returns is the one the server
		// presents.
		KeyPair key = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
		Files.write(file, (trusted ? "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n" : "").getBytes());
	}

	/** Serves the files of root, named in a Content-Disposition header; a missing one is 404. */
	static HttpServer http(Path root) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
			// A missing or empty file is answered with 404 and length -1, which means no body; any
			// other file is answered with 200 and its exact length.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
