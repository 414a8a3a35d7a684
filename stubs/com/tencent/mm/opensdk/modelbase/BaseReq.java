// Stand-in for the WeChat SDK's BaseReq: WeChat Pay is a billing service that is not to be had here.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public abstract void toBundle(Bundle bundle);
}
