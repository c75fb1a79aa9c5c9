package bradetro.client;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;

/** Base of the chat's Thrift service clients that need no visitor session (authentication). */
public class ServiceClients {

  public static abstract class ServiceClientBase extends TServiceClient {
    public ServiceClientBase(TProtocol prot) {
      super(prot);
    }
  }
}
