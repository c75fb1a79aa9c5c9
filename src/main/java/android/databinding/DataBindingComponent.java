package android.databinding;

// What the data-binding compiler generates for an app without binding adapters: the component type the bindings take.
public interface DataBindingComponent {
}
