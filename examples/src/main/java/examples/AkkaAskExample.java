package examples;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import akka.AkkaAsk;
import akka.BaseActor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

/**
 * Two actors: the asker asks the responder for the length of "hello" and prints the reply in its
 * callback; a plain message reaches onReceive. Then the system terminates.
 */
public class AkkaAskExample {

    static final CountDownLatch DONE = new CountDownLatch(2);

    /** Prints plain messages; given another actor, asks it for the length of "hello". */
    public static class Asker extends BaseActor {
        @Override
        public void onReceive(Object mess) {
            if (mess instanceof ActorRef) {
                ((ActorRef) mess).tell(new AkkaAsk<String, Integer>("hello", String::length, length -> {
                    System.out.println("length of \"hello\": " + length);
                    DONE.countDown();
                }), getSelf());
            } else {
                System.out.println("onReceive: " + mess);
                DONE.countDown();
            }
        }
    }

    /** Answers asks; has no plain messages of its own. */
    public static class Responder extends BaseActor {
        @Override
        public void onReceive(Object mess) {
            System.out.println("responder got: " + mess);
        }
    }

    public static void main(String[] args) throws Exception {
        ActorSystem system = ActorSystem.create("example");
        ActorRef asker = system.actorOf(Props.create(Asker.class), "asker");
        ActorRef responder = system.actorOf(Props.create(Responder.class), "responder");
        asker.tell(responder, ActorRef.noSender());
        asker.tell("a plain message", ActorRef.noSender());
        DONE.await(10, TimeUnit.SECONDS);
        system.terminate();
    }
}
