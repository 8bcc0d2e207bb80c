/*
 * Checks that an ask from one Recorder actor to another calls back inside the asker. The asker is
 * handed the responder's ref and sends it two AkkaAsk messages. The test expects both callbacks to
 * run in the asking actor, in send order, and a later plain message to still be handled.
 */
package akka;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

public class BaseActorTest {

    /**
     * Shared by both actors, since Props.create builds them with no arguments; add throws once ten
     * entries are waiting.
     */
    static final BlockingQueue<Object> SEEN = new ArrayBlockingQueue<>(10);
    static ActorSystem system;

    public static class Recorder extends BaseActor {
        @Override
        public void onReceive(Object mess) {
            if (mess instanceof ActorRef) {
                // Taken before sending, so the callback can tell whether getSelf() is still the
                // asker when it runs.
                ActorRef self = getSelf();
                // "hello" maps to 5, and the empty word maps to null, which covers a reply with no
                // value.
                for (String word : new String[] { "hello", "" }) {
                    ((ActorRef) mess).tell(new AkkaAsk<String, Integer>(word, w -> w.isEmpty() ? null : w.length(),
                            length -> SEEN.add(length + " on " + (getSelf() == self ? "asker" : "other"))), self);
                }
            } else {
                SEEN.add("plain " + mess);
            }
        }
    }

    @BeforeClass
    public static void start() {
        system = ActorSystem.create("test");
    }

    @AfterClass
    public static void stop() {
        system.terminate();
    }

    @Test
    public void askRepliesToTheAskersCallback() throws Exception {
        ActorRef asker = system.actorOf(Props.create(Recorder.class));
        ActorRef responder = system.actorOf(Props.create(Recorder.class));
        asker.tell(responder, ActorRef.noSender());
        // poll gives null after ten seconds, so a lost reply fails the assertion instead of
        // hanging.
        assertEquals("5 on asker", SEEN.poll(10, TimeUnit.SECONDS));
        // A null result is still a reply: its callback runs once, and the ask does not bounce back.
        assertEquals("null on asker", SEEN.poll(10, TimeUnit.SECONDS));
        asker.tell("hi", ActorRef.noSender());
        assertEquals("plain hi", SEEN.poll(10, TimeUnit.SECONDS));
    }
}
