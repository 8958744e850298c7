/*
 * Holds the table names and column header texts that the data collector writes as each table's
 * tableName attribute and first row. The order of each array fixes the column order, so the values
 * in each row must be added in the same sequence.
 */
package com.calvodex.eum.rabbitmq.datacollection;

public class RabbitMQConstants {
    public static final String[] NODES_DISPLAY_NAMES = {"Name",
        "Socket Descriptors Used",
        "Socket Descriptors Available",
        "Socket Descriptors Utilization",
        "Erlang Processes Used",
        "Erlang Processes Available",
        "Erlang Processes Utilization"
    };
    
    public static final String NODES_TABLENAME = "Nodes";
    
    /**
     * Receive and send rates are the connection's octet rates divided by 1000.
     */
    public static final String[] NETWORK_DISPLAY_NAMES = {"Peer Address",
        "Protocol",
        "Receive rate",
        "Send rate",
        "State"
    };
    
    public static final String NETWORK_TABLENAME = "Network";
    
    public static final String[] CHANNEL_DISPLAY_NAMES = {"Channel",
        "User Name",
        "Prefetch",
        "Unacked",
        "Unconfirmed",
        "Publish rate",
        "DeliverGet rate",
        "Ack rate"
    };
    
    public static final String CHANNEL_TABLENAME = "Channels";
    
    public static final String[] EXCHANGE_DISPLAY_NAMES = {"Name",
        "Type",
        "Incoming Publish Rate",
        "Outgoing Publish Rate"
    };
    
    public static final String EXCHANGE_TABLENAME = "Exchanges";
    
    /**
     * Exclusive is filled from the queue's owner details and is blank for queues without them.
     */
    public static final String[] QUEUE_DISPLAY_NAMES = {"Name",
        "Exclusive",
        "Ready",
        "Unacked",
        "Total",
        "Incoming",
        "Deliver/Get",
        "Ack"
    };
    
    public static final String QUEUE_TABLENAME = "Queues";
}
