package bradetro.session;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;

/** Base of the chat's Thrift service clients bound to a visitor session (dialog, visitor). */
public class SessionClients {

  public static abstract class SessionClientBase extends TServiceClient {
    public SessionClientBase(TProtocol prot) {
      super(prot);
    }
  }
}
