package app.call.resolver;

import android.content.Context;

import account.AccountResolver;

public class ResolverHelper {

    /**
     * The profile label of the account the settings describe.
     */
    public static int getLabel(Context cxt) {
        return AccountResolver.resolve(cxt);
    }
}
