// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): says which classes the SDK uses.
package com.sollario.reader_sdk.component.manager;

public class ClassManager {
}
