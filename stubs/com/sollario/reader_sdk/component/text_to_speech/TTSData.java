// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the text-to-speech data of an article (Gson-serialisable).
package com.sollario.reader_sdk.component.text_to_speech;

public class TTSData {
}
