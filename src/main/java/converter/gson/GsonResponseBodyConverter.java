package converter.gson;

import b.b.d.t;

import d.d0;

import f.e_2;

final class GsonResponseBodyConverter<T> implements e_2<d0, T> {
  private final b.b.d.e_2 gson;
  private final t<T> adapter;

  GsonResponseBodyConverter(b.b.d.e_2 gson, t<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T a(d0 value) {
    b.b.d.y.a_2 jsonReader = gson.a(value.b());
    try {
      return adapter.a(jsonReader);
    } finally {
      value.close();
    }
  }
}
