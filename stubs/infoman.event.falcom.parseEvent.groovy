// Stand-in for the application server's custom parse script of the Falcom endpoint, served by
// host.Host: puts msgId, msgCode and each comma separated data field (field0, field1, ...) into
// the parameters.
import de.seldelia.event.util.efm.groovy.EventParser

class FalcomEventParser implements EventParser {

    void parse(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
        parsedEventParameters.put("msgId", event.msgId)
        parsedEventParameters.put("msgCode", event.msgCode)
        event.data.split(",").eachWithIndex { field, i -> parsedEventParameters.put("field" + i, field) }
    }
}
