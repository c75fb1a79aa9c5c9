/*
 * Thrift processor that handles exactly one incoming call each time process runs. It reads the
 * message header, looks up the method name in the generated process map, and runs that function
 * against the wrapped handler.
 */
package sdk.polling;

import java.util.Map;

import bradetro.visitor_notification.VisitorNotification;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class VisitorProcessor extends VisitorNotification.Processor<VisitorNotification.Iface> {
    private Map<String, ProcessFunction<VisitorNotification.Iface, ? extends TBase>> processMap;
    private VisitorNotification.Iface visitor;

    public VisitorProcessor(VisitorNotification.Iface iface) {
        super(iface);
        // Caches the map of generated method handlers and keeps its own reference to the handler,
        // because process uses both directly.
        processMap = this.getProcessMapView();
        this.visitor = iface;
    }

    @Override
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
        boolean success;
        org.apache.thrift.protocol.TMessage msg = iprot.readMessageBegin();
        ProcessFunction fn = processMap.get(msg.name);
        // An unknown method name returns false without reading the rest of the message. A known
        // one runs with sequence id 0 and returns true.
        if (fn == null) {
            success = false;
        } else {
            fn.process(0, iprot, oprot, visitor);
            success = true;
        }
        return success;
    }
}
