/*
 * Groups SignerInformation objects by SignerId in arrival order. A map value is a single object
 * until a second signer with the same id appears, after which it becomes a List.
 */
package ru.daltevan.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class SignerInformationStore {
    /**
     * Values are either a SignerInformation or a List of them, so every reader checks the type.
     */
    private LinkedHashMap signerMap = new LinkedHashMap();

    public SignerInformationStore(Collection signerInformations) {
        for (SignerInformation signerInformation : (java.util.Collection<SignerInformation>) signerInformations) {
            SignerId sid = signerInformation.getSID();
            if (this.signerMap.get(sid) == null) {
                this.signerMap.put(sid, signerInformation);
            } else {
                Object entry = this.signerMap.get(sid);
                if (entry instanceof List) {
                    ((List) entry).add(signerInformation);
                } else {
                    List list = new ArrayList();
                    list.add(entry);
                    list.add(signerInformation);
                    this.signerMap.put(sid, list);
                }
            }
        }
    }

    /**
     * Returns the first signer added for the id, or null when the id is absent.
     */
    public SignerInformation get(SignerId selector) {
        Object signerInfos = this.signerMap.get(selector);
        if (signerInfos instanceof List) {
            return (SignerInformation) ((List) signerInfos).get(0);
        }
        return (SignerInformation) signerInfos;
    }

    public Collection getSigners() {
        List all = new ArrayList(this.signerMap.size());
        for (Object o : this.signerMap.values()) {
            if (o instanceof List) {
                all.addAll((List) o);
            } else {
                all.add(o);
            }
        }
        return all;
    }

    /**
     * Returns a copy or an immutable singleton, never the stored list, so callers cannot change
     * the store.
     */
    public Collection getSigners(SignerId selector) {
        Object item = this.signerMap.get(selector);
        if (item instanceof List) {
            return new ArrayList((List) item);
        }
        if (item != null) {
            return Collections.singletonList(item);
        }
        return new ArrayList();
    }

    /**
     * Counts distinct ids, not signers: two signers sharing one id count once.
     */
    public int size() {
        return this.signerMap.size();
    }
}
