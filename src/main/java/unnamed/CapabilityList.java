/*
 * Builds an ordered list of TLS socket adapters and keeps only those whose supportsAlpn returns
 * true.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public final class CapabilityList extends AppBootstrap {
   public Context context;
   public final ArrayList enabledChecks;

   public CapabilityList() {
      // The preferred native adapter exists only on SDK 37 or later; otherwise its slot is null
      // and is skipped below.
      NativeSocketAdapter preferred = Build.VERSION.SDK_INT >= 37 ? new NativeSocketAdapter(1) : null;
      int index = 0;
      TlsSocketAdapter[] adapters = new TlsSocketAdapter[]{preferred, new NativeSocketAdapter(0), new LazySocketAdapter(StandardSocketAdapters.factory), new LazySocketAdapter(ConscryptPlatform.factory), new LazySocketAdapter(AlpnSupportProbe.defaultPool)};

      ArrayList candidates = new ArrayList();

      for(int i = 0; i < 5; ++i) {
         TlsSocketAdapter adapter = adapters[i];
         if (adapter != null) {
            candidates.add(adapter);
         }
      }

      ArrayList supported = new ArrayList();
      int size = candidates.size();

      // Candidates are filtered in array order, so enabledChecks keeps the preference order:
      // preferred native first, then the fallbacks.
      while(index < size) {
         Object candidate = candidates.get(index);
         index++;
         if (((TlsSocketAdapter)candidate).supportsAlpn()) {
            supported.add(candidate);
         }
      }

      this.enabledChecks = supported;
   }
}
