/*
 * Holds a verify response: ids the server rejected, items it confirmed and records it rebuilt;
 * each list starts empty rather than null.
 */
package com.qualetra.cloud.api;

import java.util.ArrayList;
import java.util.List;

public class VerifySyncResponse {
    public List<Long> invalidIds = new ArrayList<>();
    public List<VerifySyncValidItem> validItems = new ArrayList<>();
    public List<SyncRecordDto> rebuiltRecords = new ArrayList<>();
}
