package akka;

import akka.actor.AbstractActor;
import akka.japi.pf.ReceiveBuilder;

public abstract class BaseActor extends AbstractActor {


    @Override
    public Receive createReceive() {
        return ReceiveBuilder.create()
                .match(AkkaAsk.class, mess -> {
                    // A reply, even one whose result is null, goes to the callback; otherwise compute and send it back
                    if (mess.isReplied()) {
                        // The callback runs on this actor, the original asker, when the reply
                        // arrives.
                        mess.getCallback().accept(mess.getResult());
                    } else {
                        mess.setResult(mess.getFunction().apply(mess.getParameter()));
                        mess.setReplied(true);
                        // Replies with the same message object, so the sender sees its own
                        // callback.
                        getSender().tell(mess, getSelf());
                    }
                }).match(Object.class, mess -> {
                    onReceive(mess);
                })
                .build();
    }

    public abstract void onReceive(Object mess);

}
