package standin;

/** The access server stand-in's handler: every call of AccessService, from the call-area classes. */
public class AccessHandler extends CallCalls {
    public AccessHandler(PushServer push) {
        super(push);
    }
}
