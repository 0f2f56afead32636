import com.jd.jim.cli.SyncReplClient;
import com.jd.jim.cli.driver.ClusterConnectionFactory;
import com.jd.jim.cli.driver.exception.SyncReplFailException;
import com.jd.jim.cli.serializer.StringSerializer;

/**
 * Sends a few sync-replicated writes to the local cluster that redis-cluster.sh starts, each
 * confirmed by one replica, and prints their results. Arguments: host and port of any node,
 * 127.0.0.1 7000 by default.
 */
public class Example {

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7000;
        SyncReplClient client = new SyncReplClient(new ClusterConnectionFactory(host, port, 2000),
                new StringSerializer(), null);

        // Keys in braces share the slot of "b", which 7000 serves and 7002 replicates.
        System.out.println("syncSet {b}name = " + client.syncSet("{b}name", "hello", 1, 1000));
        System.out.println("syncIncrBy {b}counter 5 = " + client.syncIncrBy("{b}counter", 5, 1, 1000));
        System.out.println("syncHSet {b}user name = " + client.syncHSet("{b}user", "name", "Ann", 1, 1000));
        System.out.println("syncRPush {b}list x y = " + client.syncRPush("{b}list", 1, 1000, "x", "y"));
        System.out.println("syncLPop {b}list = " + client.syncLPop("{b}list", 1, 1000));
        System.out.println("syncZAdd {b}rank 1.5 ann = " + client.syncZAdd("{b}rank", 1.5, "ann", 1, 1000));
        try {
            client.syncSet("{b}name", "again", 2, 500);
        } catch (SyncReplFailException e) {
            System.out.println("syncSet {b}name with syncNum 2: " + e.getMessage());
        }
    }
}
