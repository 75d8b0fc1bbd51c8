package unnamed

import com.android.billingclient.api.b4Ny0EY3NhFcw6AP05QsqV
import kotlinx.coroutines.channels.Channel

internal object UnlimitedChannelSupplier : () -> Channel<b4Ny0EY3NhFcw6AP05QsqV> {

    /**
     * An unlimited buffer means sends never suspend, so results are never dropped or blocked.
     */
    override fun invoke(): Channel<b4Ny0EY3NhFcw6AP05QsqV> = Channel(Channel.UNLIMITED)

}
