/*
 * Creates Thrift clients that use the binary protocol over HTTP to reach the authentication,
 * dialog and visitor services. The dialog and visitor clients are kept in static fields after they
 * are first created, and every request reuses them until resetClients clears them. The
 * authentication client is built anew on each call. Each getter falls back to a fixed endpoint
 * when given a null url.
 */
package sdk.requests;

import bradetro.authentication_public.AuthenticationPublic;
import bradetro.client.ServiceClients;
import bradetro.dialog.Dialog;
import bradetro.session.SessionClients;
import bradetro.visitor.Visitor;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;

import sdk.LivetexLogger;

public class ThriftClients {

    private static ServiceClients.ServiceClientBase authClient;
    private static Dialog.DialogClient dialogClient;
    private static Visitor.NameServiceClient visitorClient;
    private static SessionClients.SessionClientBase sessionClient;

    /**
     * Clearing the fields makes the next getDialogClient or getVisitorClient call build a client
     * for the url it is given. Without a reset, later urls are ignored.
     */
    public static void resetClients() {
        authClient = null;
        dialogClient = null;
        visitorClient = null;
        sessionClient = null;
    }

	public static AuthenticationPublic.AuthenticationServiceClient getAuthClient(String url) throws TTransportException {
        if (url != null) {
            return new AuthenticationPublic.AuthenticationServiceClient(buildProtocol(url));
        } else {
            return new AuthenticationPublic.AuthenticationServiceClient(buildProtocol("http://192.168.78.189:10010/"));
        }
	}

	public static Dialog.DialogClient getDialogClient(String url) throws TTransportException  {
        if (dialogClient != null) {
            return dialogClient;
        } else {
            if (url != null) {
                dialogClient = new Dialog.DialogClient(buildProtocol(url));
            } else {
                dialogClient = new Dialog.DialogClient(buildProtocol("http://192.168.78.189:10030/"));
            }
            return dialogClient;
        }
	}
	
	public static Visitor.NameServiceClient getVisitorClient(String url) throws TTransportException {
        if (visitorClient != null) {
            return visitorClient;
        } else {
            if (url != null) {
                visitorClient = new Visitor.NameServiceClient(buildProtocol(url));
            } else {
                visitorClient = new Visitor.NameServiceClient(buildProtocol("http://192.168.78.189:10060/"));
            }
            return visitorClient;
        }
	}
	
	/**
	 * Each protocol gets its own THttpClient transport, so each cached client keeps one transport
	 * for as long as it is cached.
	 */
	private static TProtocol buildProtocol(String url) throws TTransportException {
        LivetexLogger.log("buildProtocol " + url);
		THttpClient transport = new THttpClient(url);
		return new TBinaryProtocol(transport);
	}
}
