package converter.gson;

import b.b.d.t;

import d.b0;
import d.d0;

import f.e_2;
import f.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A converter factory that uses Gson to write request bodies and read response bodies.
 */
public final class GsonConverterFactory extends e_2.a_2 {
  /**
   * Create an instance using a default Gson instance for conversion.
   */
  public static GsonConverterFactory create() {
    return create(new b.b.d.e_2());
  }

  /**
   * Create an instance using {@code gson} for conversion.
   */
  public static GsonConverterFactory create(b.b.d.e_2 gson) {
    // Rejecting null here means every converter this factory builds holds a non-null gson.
    if (gson == null) throw new NullPointerException("gson == null");
    return new GsonConverterFactory(gson);
  }

  private final b.b.d.e_2 gson;

  private GsonConverterFactory(b.b.d.e_2 gson) {
    this.gson = gson;
  }

  @Override
  public e_2<d0, ?> a(Type type,
                      Annotation[] annotations,
                      m retrofit) {
    // The adapter is looked up once per converter, not once per response, and is shared by every
    // body this converter reads.
    t<?> adapter = gson.a(b.b.d.x.a_2.a(type));
    return new GsonResponseBodyConverter<>(gson, adapter);
  }

  @Override
  public e_2<?, b0> a(Type type,
                      Annotation[] parameterAnnotations,
                      Annotation[] methodAnnotations,
                      m retrofit) {
    t<?> adapter = gson.a(b.b.d.x.a_2.a(type));
    return new GsonRequestBodyConverter<>(gson, adapter);
  }
}
