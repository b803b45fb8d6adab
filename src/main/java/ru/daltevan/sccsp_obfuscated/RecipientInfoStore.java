package ru.daltevan.sccsp_obfuscated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The recipient informations of a parsed message, in the order they were read.
 */
public class RecipientInfoStore
{
    private final List recipients;

    public RecipientInfoStore(Collection recipientInfos)
    {
        this.recipients = new ArrayList(recipientInfos);
    }

    public Collection getRecipients()
    {
        return new ArrayList(recipients);
    }
}
