package converter.gson;

import b.b.d.t;

import d.b0;
import d.v;

import f.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements e_2<T,b0> {

  private static final v MEDIA_TYPE = v.a("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final b.b.d.e_2 gson;
  private final t<T> adapter;

  GsonRequestBodyConverter(b.b.d.e_2 gson, t<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public b0 a(T value) throws IOException {
    e.c_2 buffer = new e.c_2();
    // Characters are encoded as UTF-8, matching the charset declared in MEDIA_TYPE, so the body
    // bytes and the content type agree.
    OutputStreamWriter writer = new OutputStreamWriter(buffer.p(), UTF_8);
    b.b.d.y.c_2 jsonWriter = gson.a(writer);
    adapter.a(jsonWriter, value);
    jsonWriter.close();
    return b0.a(MEDIA_TYPE, buffer.r());
  }
}
