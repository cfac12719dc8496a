/*
 * Round-trips one JSON object through the Gson converters that Retrofit finds through the
 * registered factory. The response converter reads a body into Item, and the request converter
 * writes the same Item back. The test checks the media type, the field order and that the
 * non-ASCII title survives both ways.
 */
package converter.gson;

import static org.junit.Assert.assertEquals;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import org.junit.Test;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class GsonConverterFactoryTest {
  static class Item {
    String title;
    int count;
  }

  /**
   * Retrofit needs a base URL to build, though no request is made here.
   */
  private final Retrofit retrofit = new Retrofit.Builder()
      .baseUrl("http://127.0.0.1/")
      .addConverterFactory(GsonConverterFactory.create())
      .build();

  @Test
  public void readsAResponseBodyAndWritesARequestBody() throws Exception {
    Converter<ResponseBody, Item> reader = retrofit.responseBodyConverter(Item.class, new Annotation[0]);
    Item item = reader.convert(ResponseBody.create(MediaType.parse("application/json"),
        "{\"title\":\"قهوة\",\"count\":3}"));
    assertEquals("قهوة", item.title);
    assertEquals(3, item.count);

    Converter<Item, RequestBody> writer =
        retrofit.requestBodyConverter(Item.class, new Annotation[0], new Annotation[0]);
    RequestBody body = writer.convert(item);
    Buffer buffer = new Buffer();
    body.writeTo(buffer);
    // The request converter labels the body as UTF-8 JSON, which is why readUtf8 gives back the
    // title unchanged.
    assertEquals("application/json; charset=UTF-8", body.contentType().toString());
    assertEquals("{\"title\":\"قهوة\",\"count\":3}", buffer.readUtf8());
  }
}
