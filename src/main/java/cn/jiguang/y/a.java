package cn.jiguang.y;

import com.bun.miitmdid.supplier.IdSupplier;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives the OAID from the MSA SDK's callback (see cn.jiguang.supp) and hands it to the
 * creator, which waits on {@link #a}. "" stands for unsupported or absent.
 */
public class a {
    public final LinkedBlockingQueue<String> a = new LinkedBlockingQueue<String>();

    public void a(boolean isSupported, IdSupplier supplier) throws InterruptedException {
        String oaid = isSupported && supplier != null ? supplier.getOAID() : null;
        a.put(oaid == null ? "" : oaid);
    }
}
