package com.cynovik.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

/**
 * A decoded barcode with its text parsed into a typed result (URI, GEO, TEXT, ...).
 */
public class ResultHandler {

    private final ParsedResult mResult;

    public ResultHandler(Result rawResult) {
        mResult = ResultParser.parseResult(rawResult);
    }

    public ParsedResultType getType() {
        return mResult.getType();
    }

    public ParsedResult getResult() {
        return mResult;
    }
}
